package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Resultado de identificar el vehículo. */
@Serializable
data class VehiculoIdentificadoDto(
    val marca: String? = null,
    val modelo: String? = null,
    val anio: Int? = null,
    @SerialName("anio_aproximado") val anioAproximado: Boolean? = null,
    val categoria: String? = null,
    val origen: String? = null,
)
