/*
 * Room DAO for the app's offline storage, which holds three tables: a per-taller cache of daily
 * orders, a queue of pending sync operations, and pending photos. Flow queries re-emit whenever
 * their table changes. Suspend queries return one snapshot. Retry queries return PENDIENTE and
 * ERROR rows oldest first, and each status update also adds one to attempts. The @Transaction
 * methods group several calls so that their changes either all apply or none do.
 */
package bo.semecanicos.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MechanicLocalDao {
    /**
     * Newest first. It re-emits on every change to pending_sync_ops, including changes to other
     * orders' rows.
     */
    @Query("SELECT * FROM pending_sync_ops WHERE ordenId = :ordenId ORDER BY createdAtEpochMs DESC")
    fun observeOpsForOrder(ordenId: String): Flow<List<PendingSyncOpEntity>>

    /**
     * SQLite sorts NULL fechaCita first in ascending order, and the higher numero breaks ties.
     */
    @Query("SELECT * FROM fichas_dia WHERE tallerId = :tallerId ORDER BY fechaCita ASC, numero DESC")
    fun observeDailyOrders(tallerId: String): Flow<List<DailyOrderEntity>>

    /**
     * MAX over no rows is NULL, so this emits null while the taller has no cached orders.
     */
    @Query("SELECT MAX(ultimaSincronizacionEpochMs) FROM fichas_dia WHERE tallerId = :tallerId")
    fun observeLastSyncEpoch(tallerId: String): Flow<Long?>

    /**
     * Oldest first, so operations replay in the order they were created.
     */
    @Query("SELECT * FROM pending_sync_ops WHERE syncStatus IN ('PENDIENTE', 'ERROR') ORDER BY createdAtEpochMs ASC")
    suspend fun getRetryableOps(): List<PendingSyncOpEntity>

    /**
     * Includes rows of every status, SINCRONIZADO ones too, newest first.
     */
    @Query("SELECT * FROM pending_sync_ops ORDER BY createdAtEpochMs DESC")
    fun observeAllPendingOps(): Flow<List<PendingSyncOpEntity>>

    /**
     * Returns null when no row has this operacionId.
     */
    @Query("SELECT * FROM pending_sync_ops WHERE operacionId = :operacionId LIMIT 1")
    suspend fun getOpById(operacionId: String): PendingSyncOpEntity?

    @Query("SELECT COUNT(*) FROM pending_sync_ops WHERE syncStatus != 'SINCRONIZADO'")
    fun observeUnsyncedOpsCount(): Flow<Int>

    /**
     * With IGNORE, a row that would violate a key or unique constraint is skipped, the existing
     * row is kept, and the call returns -1 instead of the new rowid.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertOpIdempotent(op: PendingSyncOpEntity): Long

    @Query("DELETE FROM pending_sync_ops WHERE operacionId = :operacionId")
    suspend fun deleteOp(operacionId: String)

    @Query("DELETE FROM pending_sync_ops")
    suspend fun deleteAllOps()

    /**
     * Every status change, including a success, adds one to attempts. A null
     * conflictServerVersion clears the stored one.
     */
    @Query("UPDATE pending_sync_ops SET syncStatus = :status, lastError = :error, conflictServerVersion = :conflictServerVersion, attempts = attempts + 1 WHERE operacionId = :operacionId")
    suspend fun updateOpStatus(operacionId: String, status: String, error: String?, conflictServerVersion: Int? = null)

    // Replaces the operation with a fresh copy under a new id, reset to pending with no error or attempts.
    @Transaction
    suspend fun requeueWithNewOperationId(oldOperacionId: String, newOperacionId: String, newVersionBase: Int) {
        // If the old operation is gone, nothing is deleted or inserted.
        val old = getOpById(oldOperacionId) ?: return
        // Because this runs in the same transaction as the insert, a failure rolls both back, so
        // the operation is not lost between them.
        deleteOp(oldOperacionId)
        insertOpIdempotent(
            old.copy(
                operacionId = newOperacionId,
                versionBase = newVersionBase,
                syncStatus = "PENDIENTE",
                lastError = null,
                conflictServerVersion = null,
                attempts = 0
            )
        )
    }

    /**
     * Same IGNORE rule as insertOpIdempotent: a conflicting photo keeps the stored row and the
     * call returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertPhotoIdempotent(photo: PendingPhotoEntity): Long

    @Query("SELECT * FROM pending_photos WHERE ordenId = :ordenId ORDER BY createdAtEpochMs DESC")
    fun observePhotosForOrder(ordenId: String): Flow<List<PendingPhotoEntity>>

    /**
     * Oldest first, matching getRetryableOps.
     */
    @Query("SELECT * FROM pending_photos WHERE syncStatus IN ('PENDIENTE', 'ERROR') ORDER BY createdAtEpochMs ASC")
    suspend fun getRetryablePhotos(): List<PendingPhotoEntity>

    @Query("SELECT COUNT(*) FROM pending_photos WHERE syncStatus != 'SINCRONIZADO'")
    fun observeUnsyncedPhotosCount(): Flow<Int>

    /**
     * As with updateOpStatus, every call adds one to attempts, whatever the status.
     */
    @Query("UPDATE pending_photos SET syncStatus = :status, lastError = :error, attempts = attempts + 1 WHERE id = :id")
    suspend fun updatePhotoStatus(id: String, status: String, error: String?)

    /**
     * Changes only the reservation fields. Status, error and attempts stay as they were.
     */
    @Query("UPDATE pending_photos SET reservationId = :reservationId, objectPath = :objectPath WHERE id = :id")
    suspend fun updatePhotoReservation(id: String, reservationId: String, objectPath: String)

    /**
     * REPLACE overwrites the whole row for an existing ordenId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDailyOrders(items: List<DailyOrderEntity>)

    /**
     * Deletes only this taller's rows. upsertDailyOrders alone never removes orders missing from a
     * newer list.
     */
    @Query("DELETE FROM fichas_dia WHERE tallerId = :tallerId")
    suspend fun clearDailyOrdersForTaller(tallerId: String)

    @Query("DELETE FROM fichas_dia")
    suspend fun deleteAllDailyOrders()

    @Query("DELETE FROM pending_photos")
    suspend fun deleteAllPhotos()

    /**
     * Counts every row not marked SINCRONIZADO, as observeUnsyncedOpsCount does.
     */
    @Query("SELECT COUNT(*) FROM pending_sync_ops WHERE syncStatus != 'SINCRONIZADO'")
    suspend fun countUnsyncedOps(): Int

    @Query("SELECT COUNT(*) FROM pending_photos WHERE syncStatus != 'SINCRONIZADO'")
    suspend fun countUnsyncedPhotos(): Int

    /**
     * Because of the transaction, all three tables are emptied together, or none are if any delete
     * fails.
     */
    @Transaction
    suspend fun clearAllLocalData() {
        deleteAllDailyOrders()
        deleteAllOps()
        deleteAllPhotos()
    }

    /**
     * Deleting an id that does not exist affects zero rows and raises no error.
     */
    @Query("DELETE FROM pending_photos WHERE id = :id")
    suspend fun deletePhoto(id: String)
}
