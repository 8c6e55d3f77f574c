package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Servicio del catálogo de un taller. Los campos compuestos se serializan en snake_case
// mediante @SerialName; repuesto_min/max pueden ir en null.
@Serializable
data class CatalogoServicioDto(
    val id: String = "",
    @SerialName("taller_id") val tallerId: String = "",
    val codigo: String = "",
    val nombre: String = "",
    @SerialName("mano_obra_min") val manoObraMin: Double = 0.0,
    @SerialName("mano_obra_max") val manoObraMax: Double = 0.0,
    @SerialName("repuesto_min") val repuestoMin: Double? = null,
    @SerialName("repuesto_max") val repuestoMax: Double? = null,
    @SerialName("repuesto_pendiente") val repuestoPendiente: Boolean = false,
    @SerialName("duracion_min") val duracionMin: Int = 30,
    val activo: Boolean = true,
    @SerialName("es_demo") val esDemo: Boolean = false,
)
