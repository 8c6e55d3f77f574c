/*
 * Serializable argument set whose properties encode under the p_-prefixed keys given by
 * SerialName; every field is required, since none has a default.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResponderCotizacionParams(
    @SerialName("p_cotizacion_id") val pCotizacionId: String,
    @SerialName("p_aprobar") val pAprobar: Boolean,
    @SerialName("p_version_esperada") val pVersionEsperada: Int,
    @SerialName("p_operacion_id") val pOperacionId: String
)
