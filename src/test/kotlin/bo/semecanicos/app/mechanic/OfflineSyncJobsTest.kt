/*
 * Checks the mechanic's offline queue on the order detail: notes, checklist items and photos are
 * stored in Room first and sent to the test backend only when the immediate sync work runs.
 * openDetail installs a synchronous test WorkManager before launching the app, so queued work
 * stays enqueued until runSync marks its constraints met and then runs inline. Each test saves
 * items through the UI, reads the per-item status line, runs the sync and checks the rows the
 * backend received. The tests also cover a version conflict, a foreign actor, a missing session
 * and disabled backend flags.
 */
package bo.semecanicos.app.mechanic

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.MainActivity
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

/** Notes, checklist and photos queued offline on the order detail and sent by SyncPendingWorker. */
class OfflineSyncJobsTest : AppTest() {

    /**
     * A getter rather than a stored value, so each access reads the application Robolectric
     * currently holds.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp
    /**
     * Unique work name of the immediate sync; runSync and the flag test look up its unfinished
     * entry by this name.
     */
    private val immediate = "semecanicos_immediate_sync"

    @After
    fun clearFlags() = listOf("BACKEND_I6_OFFLINE_SYNC_RPC_ENABLED", "BACKEND_I5_EVIDENCIAS_ENABLED").forEach { System.clearProperty(it) }

    /** Books an order, swaps in the test WorkManager and opens the order's detail as the mechanic. */
    private fun openDetail(): Pair<BookedOrder, ActivityScenario<MainActivity>> {
        val order = BookedOrder.book()
        // Must come before launchSignedIn so the app enqueues onto the test instance; the
        // SynchronousExecutor runs each worker on the calling thread once its constraints are met.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val scenario = launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Orden #${order.numero}")
        rule.onNodeWithText("Orden #${order.numero}").performClick()
        // The base-budget label marks that the detail has rendered; loading it from the backend
        // gets the longer 30-second timeout.
        waitForText("Presupuesto base (BOB)", timeoutMs = 30_000)
        return order to scenario
    }

    /** Lets the pending immediate sync run, as once the device is online. */
    private fun runSync() {
        // first throws when no unfinished immediate work exists, so calling runSync with nothing
        // queued fails the test.
        val info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(immediate).get().first { !it.state.isFinished }
        // The test driver exists only after initializeTestWorkManager; until this call the work's
        // constraints keep it enqueued.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
        // Any terminal state counts (succeeded, failed or cancelled), so callers check the effects
        // themselves.
        rule.waitUntil(15_000) { WorkManager.getInstance(app).getWorkInfoById(info.id).get()!!.state.isFinished }
    }

    /** The intent the screen last started for a result (camera or gallery), with its request code. */
    private fun startedForResult(scenario: ActivityScenario<MainActivity>): ShadowActivity.IntentForResult {
        lateinit var request: ShadowActivity.IntentForResult
        // onActivity runs the block before returning, so request is set by the next line; reading
        // the entry also removes it from the shadow.
        scenario.onActivity { request = shadowOf(it).nextStartedActivityForResult }
        return request
    }

    /**
     * Scrolls first because the detail is a long scrolling column and the target may be off
     * screen.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    @Test
    fun offlineNoteIsQueuedSyncedAndListedFromTheServer() {
        openDetail()
        type("Nota (se guarda sin internet)", "Pastillas al límite")
        tap("Guardar nota offline")
        waitForText("Nota técnica guardada en cola local y enviada a sincronizar.")
        waitForText("• Nota · Pendiente de sincronizar")
        runSync()
        waitForText("• Nota · Sincronizado")
        tap("Sync")
        waitForText("Notas sincronizadas en servidor (1):")
        waitForText("• Pastillas al límite (", substring = true)
        // single() also proves exactly one note reached the server after the queued send.
        assertEquals("Pastillas al límite", backend.rows("notas_tecnicas").single()["nota"]!!.jsonPrimitive.content)
    }

    @Test
    fun checklistItemIsCheckedQueuedAndSynced() {
        openDetail()
        type("Checklist: punto", "F")
        tap("Guardar ítem checklist")
        // A one-character point is below the 2-character minimum, so validation rejects it and
        // nothing is queued.
        waitForText("El punto de revisión debe tener entre 2 y 120 caracteres válidos.")
        type("Checklist: punto", "Frenos delanteros")
        tap("Requiere atención")
        type("Observación (opcional)", "Disco rayado")
        tap("Guardar ítem checklist")
        waitForText("• Checklist · Pendiente de sincronizar")
        runSync()
        waitForText("• Checklist · Sincronizado")
        tap("Sync")
        waitForText("• [Requiere atención] Frenos delanteros — Disco rayado")
        // The "Requiere atención" choice is stored on the server as the enum value
        // REQUIERE_ATENCION.
        assertEquals("REQUIERE_ATENCION", backend.rows("checklist_registros").single()["estado"]!!.jsonPrimitive.content)
    }

    @Test
    fun cameraPhotoIsUploadedConfirmedPublishedAndOpened() {
        val (order, scenario) = openDetail()
        tap("Cámara")
        val request = startedForResult(scenario)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera is told to write into this FileProvider Uri rather than return the image in
        // the result.
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("bo.semecanicos.app.fileprovider", output.authority)
        // The activity is recreated while the camera app is open (a rotation, say).
        scenario.recreate()
        waitForText("Presupuesto base (BOB)")
        // The camera writes the shot into the file behind the FileProvider Uri and reports success.
        File(app.cacheDir, "captured_temp/${output.lastPathSegment}").outputStream().use {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Data is null because with EXTRA_OUTPUT the image is already in the file; dispatching to
        // the recreated activity's registry checks that the pending capture survived recreation.
        scenario.onActivity { it.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null) }
        waitForText("• Foto · ", substring = true)
        val queued = runBlocking { app.database.mechanicLocalDao().observePhotosForOrder(order.ordenId).first().single() }
        val bytes = File(queued.localPath).readBytes()
        // The queued copy must be non-empty and at most 1 MiB (1,048,576 bytes).
        assertTrue(bytes.size in 1..1_048_576)
        // The stored hash must be the lowercase hex SHA-256 of the queued file's bytes, two
        // characters per byte.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }, queued.sha256)
        runSync()
        val synced = runBlocking { app.database.mechanicLocalDao().observePhotosForOrder(order.ordenId).first().single() }
        // lastError is the assertion message, so a failed upload shows its reason.
        assertEquals(synced.lastError, "SINCRONIZADO", synced.syncStatus)
        // The size is shown in whole KB by integer division, for example 3,000 bytes shows as 2
        // KB.
        waitForText("• Foto · ${queued.sizeBytes / 1024} KB · Sincronizado")
        val evidencia = backend.rows("evidencias").single()
        assertEquals(queued.sha256, evidencia["hash_sha256"]!!.jsonPrimitive.content)
        assertEquals("LISTA", evidencia["estado"]!!.jsonPrimitive.content)

        tap("Sync")
        waitForText("Evidencias privadas en servidor (1)")
        waitForText("Lista · Solo taller", substring = true)
        tap("Publicar")
        waitForText("Evidencia publicada para el cliente (inmutable).")
        waitForText("Lista · Visible para el cliente", substring = true)
        // Clears earlier started activities so the peek below sees only the intent from "Abrir".
        shadowOf(app).clearNextStartedActivities()
        tap("Abrir")
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // The opened link must be a signed storage URL for the evidencias bucket.
        assertTrue(opened.dataString!!, opened.dataString!!.contains("/storage/v1/object/sign/evidencias/"))
    }

    @Test
    fun staleNotesComeBackAsConflictsToRetryOrDiscard() {
        val (order, _) = openDetail()
        repeat(2) {
            type("Nota (se guarda sin internet)", "Nota $it")
            tap("Guardar nota offline")
            // Waits until this iteration's note shows as pending before the next note is typed, so
            // both are queued separately.
            idleUntil { rule.onAllNodesWithText("• Nota · Pendiente de sincronizar").fetchSemanticsNodes().size == it + 1 }
        }
        // Moves the order from version 1 to 2 on the server, so both notes queued against v1 come
        // back as conflicts.
        runBlocking { app.mechanicRepository.changeOrderState(order.ordenId, "AGENDADO", "EN_REVISION", 1).getOrThrow() }
        runSync()
        idleUntil { rule.onAllNodesWithText("Reintentar con v2").fetchSemanticsNodes().size == 2 }
        rule.onAllNodesWithText("• Nota · Conflicto de versión con servidor").fetchSemanticsNodes().let { assertEquals(2, it.size) }
        // Index 1 discards the second note and index 0 retries the first, so exactly one note is
        // finally sent.
        rule.onAllNodesWithText("Descartar")[1].performScrollTo().performClick()
        waitForText("Borrador descartado de la cola local.")
        rule.onAllNodesWithText("Reintentar con v2")[0].performScrollTo().performClick()
        waitForText("Reintentando sincronización con versión 2.")
        runSync()
        waitForText("• Nota · Sincronizado")
        val row = backend.rows("notas_tecnicas").single()
        // The retried note must carry the new base version 2.
        assertEquals(2, row["version_base"]!!.jsonPrimitive.content.toInt())
        rule.onNodeWithText("Reintentar con v2").assertDoesNotExist()
    }

    @Test
    fun anotherUsersOperationIsRejectedAndNeverSentAndNoSessionLeavesTheQueue() {
        // Periodic sync is scheduled at start, on the app's own WorkManager.
        val periodic = WorkManager.getInstance(app).getWorkInfosForUniqueWork("semecanicos_periodic_sync").get()
        assertEquals(1, periodic.size)
        val (order, _) = openDetail()
        val dao = app.database.mechanicLocalDao()
        // A pending NOTA_TECNICA op whose actor is not the signed-in mechanic, inserted straight
        // into Room without going through the UI.
        val foreign = PendingSyncOpEntity("op-ajena", order.ordenId, BookedOrder.TALLER, "otro-usuario", "NOTA_TECNICA",
            """{"nota":"ajena"}""", 1, "PENDIENTE", null, createdAtEpochMs = 1L)
        runBlocking { dao.insertOpIdempotent(foreign) }
        tap("Sincronizar cola ahora")
        waitForText("Sincronización en segundo plano solicitada.")
        runSync()
        waitForText("• Nota · Rechazado por servidor (no se reintenta)")
        rule.onNodeWithText("Descartar rechazado").assertExists()
        // The queue's "Actualizar" asks for another run; the rejected one stays as it is and is never sent.
        tap("Volver")
        // Waits until the queue screen's "Actualizar" button is enabled before clicking it.
        idleUntil { runCatching { rule.onNodeWithText("Actualizar").assertIsEnabled() }.isSuccess }
        rule.onNodeWithText("Actualizar").performClick()
        // Waits for the new immediate work to be enqueued, because runSync needs an unfinished
        // entry.
        idleUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork(immediate).get().any { !it.state.isFinished } }
        runSync()
        assertTrue(backend.rows("notas_tecnicas").isEmpty())
        assertEquals("RECHAZADO", runBlocking { dao.observeOpsForOrder(order.ordenId).first().single().syncStatus })

        // Without a session the worker leaves the queue untouched.
        runBlocking {
            // The rejected op still counts as unsynced, so only a discarding logout signs out.
            app.authRepository.logout(discardPending = true).getOrThrow()
            // Inserted after logout, so no session exists when the worker next runs.
            dao.insertOpIdempotent(foreign.copy(operacionId = "op-propia", actorUid = "sin-sesion"))
        }
        app.mechanicRepository.triggerSyncNow()
        runSync()
        // The op stays PENDIENTE: with no session the worker neither sends nor rejects it.
        assertEquals("PENDIENTE", runBlocking { dao.observeOpsForOrder(order.ordenId).first().first { it.operacionId == "op-propia" }.syncStatus })
    }

    @Test
    fun withTheFlagsOffNotesStayInErrorAndPhotosAreRefused() {
        // Both flags are set before the app launches in openDetail.
        System.setProperty("BACKEND_I6_OFFLINE_SYNC_RPC_ENABLED", "false")
        System.setProperty("BACKEND_I5_EVIDENCIAS_ENABLED", "false")
        val (order, scenario) = openDetail()
        type("Nota (se guarda sin internet)", "Sin RPC")
        tap("Guardar nota offline")
        // The gallery hands the picked image's Uri back to the screen.
        tap("Galería")
        val request = startedForResult(scenario).intent
        val jpeg = File(app.cacheDir, "galeria.jpg").apply {
            outputStream().use { Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }
        // The gallery result carries the picked file's Uri as its data.
        scenario.onActivity { shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(jpeg))) }
        waitForText("• Nota · Pendiente de sincronizar")
        // The screen queues the picked photo in the background; the sync runs once both are queued.
        waitForText("• Foto · ", substring = true)
        // Same steps as runSync, but the test then waits for the status texts instead of the work
        // finishing.
        val id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(immediate).get().first { !it.state.isFinished }.id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        waitForText("• Nota · Error transitorio al sincronizar")
        // "0 KB" follows from integer division when the picked JPEG is under 1,024 bytes.
        waitForText("• Foto · 0 KB · Rechazado por servidor (no se reintenta)")
        val op = runBlocking { app.database.mechanicLocalDao().observeOpsForOrder(order.ordenId).first().single() }
        assertEquals("Sincronización offline deshabilitada en configuración.", op.lastError)
        // With both flags off, neither table receives a row.
        assertTrue(backend.rows("notas_tecnicas").isEmpty() && backend.rows("evidencias").isEmpty())
    }
}
