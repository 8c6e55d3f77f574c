package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * DTO de respuesta al confirmar un blob de taller.
 */
@Serializable
data class OperacionesTallerConfirmarResponse(
    val id: String,
    @SerialName("orden_id") val ordenId: String,
    val finalidad: String,
    val visibilidad: String,
    val estado: String,
    val mime: String,
    @SerialName("bytes_reales") val bytesReales: Int,
    @SerialName("hash_sha256") val hashSha256: String,
    @SerialName("confirmado_en") val confirmadoEn: String? = null,
    @SerialName("publicada_en") val publicadaEn: String? = null,
    val version: Int = 1,
)
