/*
 * Serializable parameter set whose three fields are encoded under the p_-prefixed keys given by
 * @SerialName, not under their Kotlin property names.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicarCotizacionParams(
    @SerialName("p_cotizacion_id") val pCotizacionId: String,
    @SerialName("p_version_esperada") val pVersionEsperada: Int,
    @SerialName("p_operacion_id") val pOperacionId: String,
)
