/*
 * Holds one evidence record as read from or written to JSON with kotlinx.serialization, with
 * SerialName mapping snake_case keys to camelCase properties.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still works when a key is missing: visibilidad becomes
 * "INTERNA", version becomes 1, bytesReservados becomes 0 and the nullable fields become null.
 */
@Serializable
data class EvidenciaDto(
    val id: String = "",
    @SerialName("orden_id") val ordenId: String = "",
    @SerialName("autor_id") val autorId: String = "",
    @SerialName("cotizacion_item_id") val cotizacionItemId: String? = null,
    val finalidad: String = "",
    val visibilidad: String = "INTERNA",
    @SerialName("bytes_reservados") val bytesReservados: Int = 0,
    @SerialName("bytes_reales") val bytesReales: Int? = null,
    val mime: String = "",
    @SerialName("hash_sha256") val hashSha256: String? = null,
    val estado: String = "",
    @SerialName("publicada_en") val publicadaEn: String? = null,
    @SerialName("publicada_por") val publicadaPor: String? = null,
    val version: Int = 1,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("confirmado_en") val confirmadoEn: String? = null,
    @SerialName("actualizado_en") val actualizadoEn: String? = null
)
