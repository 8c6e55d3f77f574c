/*
 * Describes a vehicle to insert as a serializable record, with @SerialName mapping some properties
 * to snake_case keys.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only perfilId, marca and modelo are required; the others default to null, false or
 * "desconocido".
 */
@Serializable
data class VehiculoInsertDto(
    @SerialName("perfil_id") val perfilId: String,
    val marca: String,
    val modelo: String,
    val anio: Int? = null,

    @SerialName("anio_aproximado") val anioAproximado: Boolean = false,
    val categoria: String = "desconocido",
    val origen: String = "desconocido",
    @SerialName("complejidad_mecanica") val complejidadMecanica: String? = null,
    val alias: String? = null,
    val placa: String? = null
)
