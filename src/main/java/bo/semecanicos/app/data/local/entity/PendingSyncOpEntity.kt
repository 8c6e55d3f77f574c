/*
 * Room row for one stored operation, keeping its payload as a JSON string plus versionBase, sync
 * status, last error and an attempt count.
 */
package bo.semecanicos.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * Only operacionId is the key, so each operation id maps to at most one row; indices serve lookups
 * by ordenId or syncStatus.
 */
@Entity(tableName = "pending_sync_ops", primaryKeys = ["operacionId"], indices = [Index("ordenId"), Index("syncStatus")])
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
