/*
 * Describes a serializable vehicle summary whose snake_case JSON keys map onto camelCase
 * properties.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, marca and modelo must be present when decoding; a missing key falls back to its
 * default, such as null anio or "desconocido" for categoria.
 */
@Serializable
data class QrVehiculoResumenDto(
    val id: String,
    val marca: String,
    val modelo: String,
    val anio: Int? = null,
    @SerialName("anio_aproximado") val anioAproximado: Boolean = false,
    val categoria: String = "desconocido",
    val origen: String = "desconocido",
    val alias: String? = null,
    @SerialName("es_propietario") val esPropietario: Boolean = false,
    @SerialName("es_owner_taller") val esOwnerTaller: Boolean = false,
)
