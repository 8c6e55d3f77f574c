/*
 * Request body naming an evidence id, an action and an expiry in seconds, defaulting to 300.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization omits fields left at their defaults unless the Json instance sets
 * encodeDefaults.
 */
@Serializable
data class OperacionesTallerObtenerUrlRequest(
    val accion: String = "obtener_url",
    @SerialName("evidencia_id") val evidenciaId: String,
    @SerialName("expira_en_seg") val expiraEnSeg: Int = 300,
)
