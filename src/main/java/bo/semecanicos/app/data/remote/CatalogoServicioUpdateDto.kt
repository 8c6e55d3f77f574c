/*
 * Serializable payload mapping camelCase properties to snake_case JSON keys; repuesto bounds
 * default to null, repuestoPendiente to false and activo to true.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * codigo, nombre, both manoObra bounds and duracionMin have no default, so every construction must
 * supply them.
 */
@Serializable
data class CatalogoServicioUpdateDto(
    val codigo: String,
    val nombre: String,
    @SerialName("mano_obra_min") val manoObraMin: Double,
    @SerialName("mano_obra_max") val manoObraMax: Double,
    @SerialName("repuesto_min") val repuestoMin: Double? = null,
    @SerialName("repuesto_max") val repuestoMax: Double? = null,
    @SerialName("repuesto_pendiente") val repuestoPendiente: Boolean = false,
    @SerialName("duracion_min") val duracionMin: Int,
    val activo: Boolean = true,
)
