/*
 * Decoded JSON reply that gives a URL for one evidence item, along with its MIME type, purpose and
 * visibility.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If expira_en_seg is absent it decodes as 300, and absent timestamps decode as null.
 */
@Serializable
data class OperacionesTallerObtenerUrlResponse(
    @SerialName("evidencia_id") val evidenciaId: String,
    val url: String,
    @SerialName("expira_en_seg") val expiraEnSeg: Int = 300,
    val mime: String,
    val finalidad: String,
    val visibilidad: String,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("publicada_en") val publicadaEn: String? = null,
)
