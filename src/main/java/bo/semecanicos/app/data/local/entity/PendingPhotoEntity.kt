/*
 * Room row for one locally stored photo file, holding its path, byte size and SHA-256 hash
 * alongside sync status, last error and an attempt counter starting at 0.
 */
package bo.semecanicos.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * Only id is the primary key; the indices on ordenId and syncStatus serve lookups by order or
 * status.
 */
@Entity(tableName = "pending_photos", primaryKeys = ["id"], indices = [Index("ordenId"), Index("syncStatus")])
data class PendingPhotoEntity(
    val id: String,
    val ordenId: String,
    val tallerId: String,
    val actorUid: String,
    val localPath: String,
    val sizeBytes: Long,
    val sha256: String,
    val mime: String = "image/jpeg",
    val finalidad: String = "REVISION",
    val reservationId: String? = null,
    val objectPath: String? = null,
    val syncStatus: String,
    val lastError: String?,
    val conflictServerVersion: Int? = null,
    val createdAtEpochMs: Long,
    val attempts: Int = 0
)
