/*
 * Serializable data class whose SerialName annotations map camelCase properties to snake_case JSON
 * keys, such as tallerId to taller_id.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults are null for the repuesto bounds, false for repuestoPendiente and true for activo;
 * kotlinx Json skips properties equal to their defaults unless encodeDefaults is enabled.
 */
@Serializable
data class CatalogoServicioInsertDto(
    @SerialName("taller_id")         val tallerId: String,
    val codigo: String,
    val nombre: String,
    @SerialName("mano_obra_min")     val manoObraMin: Double,
    @SerialName("mano_obra_max")     val manoObraMax: Double,
    @SerialName("repuesto_min")      val repuestoMin: Double? = null,
    @SerialName("repuesto_max")      val repuestoMax: Double? = null,
    @SerialName("repuesto_pendiente")val repuestoPendiente: Boolean = false,
    @SerialName("duracion_min")      val duracionMin: Int,
    val activo: Boolean = true,
)
