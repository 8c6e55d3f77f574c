package bo.semecanicos.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Payload local de una operación [OfflineOpType.NOTA_TECNICA].
 */
@Serializable
data class NoteDraftPayload(
    val nota: String,
    val createdAtIso: String,
)
