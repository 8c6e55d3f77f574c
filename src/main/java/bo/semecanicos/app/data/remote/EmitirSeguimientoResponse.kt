/*
 * Holds a decoded JSON reply: order id, tracking token and expiry.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so absent keys still decode.
 */
@Serializable
data class EmitirSeguimientoResponse(
    @SerialName("orden_id") val ordenId: String? = null,
    @SerialName("tracking_token") val trackingToken: String? = null,
    @SerialName("expira_en") val expiraEn: String? = null
)
