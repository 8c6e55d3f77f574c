/*
 * Runs MechanicLocalDao against an in-memory Room database under Robolectric. It covers three
 * local tables: queued sync operations, queued photos, and daily orders cached per taller. Rows go
 * in through the idempotent inserts and upserts and are read back through the retry, count and
 * observe queries. This fixes which status values each query treats as retryable or unsynced. Each
 * test gets a new database from the field initializer, closed after the test.
 */
package bo.semecanicos.app.data.local.dao

import android.app.Application
import androidx.room.Room
import bo.semecanicos.app.data.local.SemecanicosDatabase
import bo.semecanicos.app.data.local.entity.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class) // the real app class schedules WorkManager on start
class MechanicLocalDaoTest {
    /**
     * allowMainThreadQueries lets DAO calls made from the test thread pass Room's main-thread
     * check.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), SemecanicosDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.mechanicLocalDao()

    /**
     * Only status and creation time vary, so the ordering and status tests differ in nothing else.
     */
    private fun op(id: String, status: String = "PENDIENTE", at: Long = 1) =
        PendingSyncOpEntity(id, "o1", "t1", "u1", "NOTA_TECNICA", "{}", 1, status, null, null, at)
    private fun photo(id: String, status: String = "PENDIENTE", at: Long = 1) =
        PendingPhotoEntity(id, "o1", "t1", "u1", "/p", 1, "s", syncStatus = status, lastError = null, createdAtEpochMs = at)
    private fun order(id: String, numero: Long, fecha: String?, taller: String = "t1", sync: Long = 1, estado: String = "AGENDADO") =
        DailyOrderEntity(id, taller, numero, estado, 1, fecha, "Toyota", null, null, null, sync)

    @After
    fun close() = db.close()

    @Test
    fun insertsAreIdempotent() = runBlocking {
        assertTrue(dao.insertOpIdempotent(op("a")) > 0)
        assertEquals(-1L, dao.insertOpIdempotent(op("a", "ERROR")))
        assertEquals("PENDIENTE", dao.getOpById("a")!!.syncStatus)
        assertTrue(dao.insertPhotoIdempotent(photo("p")) > 0)
        assertEquals(-1L, dao.insertPhotoIdempotent(photo("p", "ERROR")))
        assertEquals("PENDIENTE", dao.getRetryablePhotos().single().syncStatus)
    }

    @Test
    fun retryableIsPendingAndErrorOldestFirstAndCountsExcludeSynced() = runBlocking {
        // Five rows per table, one per status. Only PENDIENTE (time 2) and ERROR (time 3) are
        // retryable, oldest first. The unsynced counts include every status except SINCRONIZADO,
        // giving 4.
        listOf("ERROR" to 3L, "SINCRONIZADO" to 0L, "PENDIENTE" to 2L, "RECHAZADO" to 0L, "CONFLICTO_VERSION" to 0L)
            .forEachIndexed { i, (s, at) -> dao.insertOpIdempotent(op("op$i", s, at)); dao.insertPhotoIdempotent(photo("ph$i", s, at)) }
        assertEquals(listOf("op2", "op0"), dao.getRetryableOps().map { it.operacionId })
        assertEquals(listOf("ph2", "ph0"), dao.getRetryablePhotos().map { it.id })
        assertEquals(listOf(4, 4, 4, 4),
            listOf(dao.countUnsyncedOps(), dao.observeUnsyncedOpsCount().first(), dao.countUnsyncedPhotos(), dao.observeUnsyncedPhotosCount().first()))
    }

    @Test
    fun updateOpStatusRecordsErrorConflictAndAttempts() = runBlocking {
        dao.insertOpIdempotent(op("a"))
        // Each update adds one attempt and stores the error and server version. The next update,
        // given neither, leaves both null with attempts at 2.
        dao.updateOpStatus("a", "CONFLICTO_VERSION", "cambió", 7)
        assertEquals(op("a", "CONFLICTO_VERSION").copy(lastError = "cambió", conflictServerVersion = 7, attempts = 1), dao.getOpById("a"))
        dao.updateOpStatus("a", "SINCRONIZADO", null)
        assertEquals(op("a", "SINCRONIZADO").copy(attempts = 2), dao.getOpById("a"))
    }

    @Test
    fun requeueReplacesOpWithResetCopy() = runBlocking {
        val old = op("old", at = 5).copy(payloadJson = "{\"n\":1}")
        dao.insertOpIdempotent(old)
        dao.updateOpStatus("old", "CONFLICTO_VERSION", "e", 9)
        // Requeue deletes the old row and inserts a copy under the new id. The copy equals the
        // original op except for its id and versionBase, so status, error, conflict version and
        // attempts are reset while payload and creation time are kept.
        dao.requeueWithNewOperationId("old", "new", 9)
        assertNull(dao.getOpById("old"))
        assertEquals(old.copy(operacionId = "new", versionBase = 9), dao.getOpById("new"))
        dao.updateOpStatus("new", "ERROR", "e", 10)
        // Requeueing onto the same id works too and only changes the base version.
        dao.requeueWithNewOperationId("new", "new", 10)
        assertEquals(old.copy(operacionId = "new", versionBase = 10), dao.getOpById("new"))
        // A missing source id does nothing and creates no row.
        dao.requeueWithNewOperationId("missing", "other", 1)
        assertNull(dao.getOpById("other"))
    }

    @Test
    fun dailyOrdersUpsertAndObserveOrder() = runBlocking {
        assertNull(dao.observeLastSyncEpoch("t1").first())
        // The expected sequence n, z, y, x pins the query's ordering for these numero and fecha
        // values, and w is left out because it belongs to t2.
        dao.upsertDailyOrders(listOf(order("x", 1, "2025-01-02", sync = 10), order("y", 2, "2025-01-01"),
            order("z", 3, "2025-01-01"), order("n", 4, null), order("w", 5, "2025-01-01", taller = "t2", sync = 99)))
        // Upserting x again replaces it, so estado becomes LISTO and t1's last sync reads 20, not
        // t2's 99.
        dao.upsertDailyOrders(listOf(order("x", 1, "2025-01-02", sync = 20, estado = "LISTO")))
        val list = dao.observeDailyOrders("t1").first()
        assertEquals(listOf("n", "z", "y", "x"), list.map { it.ordenId })
        assertEquals("LISTO", list.last().estado)
        assertEquals(20L, dao.observeLastSyncEpoch("t1").first())
        // Clearing t1 leaves t2's row in place.
        dao.clearDailyOrdersForTaller("t1")
        assertEquals(0 to 1, dao.observeDailyOrders("t1").first().size to dao.observeDailyOrders("t2").first().size)
    }

    @Test
    fun clearAllLocalDataEmptiesEveryTable() = runBlocking {
        dao.insertOpIdempotent(op("a"))
        dao.insertPhotoIdempotent(photo("p"))
        dao.upsertDailyOrders(listOf(order("x", 1, null), order("y", 2, null, taller = "t2")))
        dao.clearAllLocalData()
        assertEquals(listOf(0, 0, 0, 0), listOf(dao.countUnsyncedOps(), dao.countUnsyncedPhotos(),
            dao.observeDailyOrders("t1").first().size, dao.observeDailyOrders("t2").first().size))
    }
}
