/*
 * Decoded reply to issuing a vehicle QR; SerialName maps the snake_case JSON keys onto these
 * properties.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both timestamps stay raw strings and decode to null when their keys are absent.
 */
@Serializable
data class EmitirQrVehiculoResponse(
    @SerialName("vehiculo_id") val vehiculoId: String,
    @SerialName("qr_token") val qrToken: String,
    @SerialName("url_qr") val urlQr: String,
    @SerialName("emitido_en") val emitidoEn: String? = null,
    @SerialName("expira_en") val expiraEn: String? = null,
)
