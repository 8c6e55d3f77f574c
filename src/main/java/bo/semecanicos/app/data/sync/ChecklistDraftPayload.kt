package bo.semecanicos.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Payload local de una operación [OfflineOpType.CHECKLIST_ITEM].
 */
@Serializable
data class ChecklistDraftPayload(
    val punto: String,
    val estado: String,
    val observacion: String? = null,
)
