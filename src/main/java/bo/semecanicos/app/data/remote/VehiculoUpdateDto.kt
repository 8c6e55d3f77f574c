package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Datos enviados para actualizar un vehículo.
 */
@Serializable
data class VehiculoUpdateDto(
    val marca: String,
    val modelo: String,
    val anio: Int? = null,
    @SerialName("anio_aproximado") val anioAproximado: Boolean = false,
    val categoria: String = "desconocido",
    val origen: String = "desconocido",
    @SerialName("complejidad_mecanica") val complejidadMecanica: String? = null,
    val alias: String? = null,
    val placa: String? = null,
)
