package bo.semecanicos.app.data.local.entity

/**
 * lastError has no default, so every caller must pass it, even as null.
 */
data class PendingSyncOpEntity(
    val operacionId: String,
    val ordenId: String,
    val tallerId: String,
    val actorUid: String,
    val tipo: String,
    val payloadJson: String,
    val versionBase: Int,
    val syncStatus: String,
    val lastError: String?,
    val conflictServerVersion: Int? = null,
    val createdAtEpochMs: Long,
    val attempts: Int = 0
)
