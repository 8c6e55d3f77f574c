/*
 * UI tests of the client's history tab and order detail. setUp builds each scenario through the
 * app's repositories and raw Supabase calls before any activity is launched. It switches between
 * the client and mechanic accounts and ends signed in as the client. The tests then open the app,
 * pick the Historial tab, and compare what is shown with the backend's tables. Network state is
 * set through Robolectric shadows, so the app sees either an internet-capable network or none.
 */
package bo.semecanicos.app.client

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.MainActivity
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.data.remote.OperacionesTallerConfirmarRequest
import bo.semecanicos.app.data.remote.ReservarEvidenciaParams
import bo.semecanicos.app.data.remote.ReservarEvidenciaResponse
import bo.semecanicos.app.domain.QuoteDraftItem
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.storage.storage
import java.math.BigDecimal
import java.time.DayOfWeek
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Client history tab: orders, detail, answering a quote, opening a published photo, against the stand-in. */
class HistoryJobsTest : AppTest() {

    /**
     * Read on every access, because the Application is created lazily for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp
    /**
     * The Json configuration from SupabaseClientProvider, used here to encode RPC and function
     * bodies and to decode the reservation reply.
     */
    private val json = SupabaseClientProvider.getJson()
    /**
     * Tries tomorrow through six days ahead in La Paz and takes the first day that is not a
     * Sunday; if tomorrow is a Sunday, the day after is chosen.
     */
    private val day = (1L..6L).map { BoliviaFormatters.todayLaPaz().plusDays(it) }.first { it.dayOfWeek != DayOfWeek.SUNDAY }
    /**
     * Zero-padded day/month/year: day 5 of month 3 gives 05/03 followed by the four-digit year.
     */
    private val dayText = "%02d/%02d/%d".format(day.dayOfMonth, day.monthValue, day.year)

    /**
     * Through the app's repositories: the client books [count] oil changes for a Toyota (and adds a Nissan when
     * [secondVehicle]); the mechanic reviews the first one with a diagnosis, quotes Bs. 350 and publishes it
     * (plus one published and one internal photo when [photos]); the client approves it when [approve].
     * Ends signed in as the client. Returns the first order's id.
     */
    private fun setUp(count: Int = 1, secondVehicle: Boolean = false, photos: Boolean = false, approve: Boolean = false): String = runBlocking {
        // Signed in as the client, so the vehicles and bookings belong to that account.
        app.authRepository.signIn(CLIENT, CLIENT_PASSWORD).getOrThrow()
        val v = app.garageRepository.createVehicle("Toyota", "Corolla", "2015", false, "sedan_compacto", "japones_coreano", "", "", 0).getOrThrow()
        if (secondVehicle) app.garageRepository.createVehicle("Nissan", "Sentra", "2018", false, "sedan_compacto", "japones_coreano", "", "", 1).getOrThrow()
        // One slot per order is used in order, so count must not exceed the number of slots
        // returned, or slots[it] throws.
        val slots = app.triageRepository.fetchAvailableSlots(TALLER, day.toString(), 45).getOrThrow()
        val ids = (0 until count).map {
            // Each booking takes its own slot and a new random UUID.
            app.triageRepository.agendar(TALLER, v.id, "mantenimiento", mapOf("mant_tipo" to "aceite"), null, slots[it], UUID.randomUUID().toString())
                .getOrThrow().ordenId!!
        }
        val id = ids.first()
        // Switches to the mechanic account; the client account is signed in again before setUp
        // returns.
        app.authRepository.signIn(MECHANIC, MECHANIC_PASSWORD).getOrThrow()
        val mech = app.mechanicRepository
        // Moves the first order from AGENDADO to EN_REVISION with the diagnosis the detail test
        // later expects.
        mech.changeOrderState(id, "AGENDADO", "EN_REVISION", 1, diagnosticoFinal = "Filtro de aceite saturado").getOrThrow()
        val item = QuoteDraftItem("1", "Cambio de aceite y filtro", "CAMBIO_ACEITE", BigDecimal.ONE, BigDecimal("350"))
        // A one-line quote of 1 × 350 gives the Bs. 350,00 totals checked in the tests; publishing
        // uses the draft's id and version.
        val cot = mech.saveBaseQuoteDraft(id, "EN_REVISION", listOf(item)).getOrThrow()
        mech.publishQuote(cot.cotizacionId, cot.version).getOrThrow()
        // One published photo and one that is not, so the detail must count only the first.
        if (photos) { addPhoto(id, publish = true); addPhoto(id, publish = false) }
        app.authRepository.signIn(CLIENT, CLIENT_PASSWORD).getOrThrow()
        if (approve) approveBehindTheScreen(id)
        id
    }

    /** The mechanic's photo upload steps (reserve, upload, confirm) and, when [publish], publishing it to the client. */
    private suspend fun addPhoto(ordenId: String, publish: Boolean) {
        val c = app.supabaseClient!!
        // Reserves an upload for a 4-byte JPEG; the reply supplies the storage path, evidence id
        // and version.
        val params = json.encodeToJsonElement(ReservarEvidenciaParams(ordenId, "image/jpeg", 4, "REVISION", UUID.randomUUID().toString()))
        val res = json.decodeFromString<ReservarEvidenciaResponse>(c.postgrest.rpc("reservar_evidencia", params.jsonObject).data)
        // Uploads 4 bytes, matching the size declared in the reservation.
        c.storage.from("evidencias").upload(res.objectPath, byteArrayOf(1, 2, 3, 4))
        // Confirms the upload through the operaciones-taller function.
        c.functions.invoke("operaciones-taller", json.encodeToJsonElement(OperacionesTallerConfirmarRequest(evidenciaId = res.id)).jsonObject)
        // Publishing passes the reserved version plus one, the version expected once the upload is
        // confirmed.
        if (publish) app.mechanicRepository.publishEvidence(res.id, res.version + 1).getOrThrow()
    }

    /** The client answers the pending quote from elsewhere (its current version), through the app's OrderRepository. */
    private suspend fun approveBehindTheScreen(ordenId: String) {
        // Reads the order's only quote for its id and current version; single() fails if there is
        // more than one.
        val cot = app.orderRepository.fetchOrderDetail(ordenId).getOrThrow().cotizaciones.single().cotizacion
        // Approves with a new random UUID, the same call the client's own answer would go through.
        app.orderRepository.respondToQuote(cot.id, true, cot.version, UUID.randomUUID().toString()).getOrThrow()
    }

    private fun openHistory(vehicle: String = "Toyota Corolla (2015)"): ActivityScenario<MainActivity> {
        // Set before launch, so the first load already sees an internet-capable network.
        deviceHasInternet(app)
        val scenario = launch()
        waitForText(vehicle)
        // Matches the node that both reads Historial and has the Tab role, since the text alone
        // can match other nodes.
        rule.onNode(hasText("Historial") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        return scenario
    }

    private fun openDetail(): ActivityScenario<MainActivity> = openHistory().also {
        click("Ver detalle completo")
        waitForText("← Volver")
    }

    /**
     * Waits, scrolls and clicks, so targets that load late or sit below the fold still work.
     */
    private fun click(text: String) {
        waitForText(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).performScrollTo().assertExists() }

    /**
     * Fails unless exactly one row has that id.
     */
    private fun row(table: String, id: String): JsonObject = backend.rows(table).single { it["id"]!!.jsonPrimitive.content == id }
    private fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content

    @Test
    fun choosingAVehicleListsItsOrdersNewestFirst() {
        // Two Toyota orders, of which only the first is quoted and approved, plus a Nissan with no
        // orders.
        setUp(count = 2, secondVehicle = true, approve = true)
        // The tab opens on the Nissan with its empty message; choosing the Toyota lists its two
        // orders.
        openHistory(vehicle = "Nissan Sentra (2018)")
        waitForText("Este vehículo todavía no tiene órdenes registradas.")
        click("Toyota Corolla (2015)")
        waitForText("Orden #1002")
        val titles = rule.onAllNodesWithText("Orden #", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Newest first: the second booking, #1002, comes before #1001.
        assertEquals(listOf("Orden #1002", "Orden #1001"), titles)
        rule.onNodeWithText("Agendado").assertExists()
        rule.onNodeWithText("Aprobado").assertExists()
        // The slots follow each other: the first order is at 08:00 and the second at 08:30.
        rule.onNodeWithText("Cita (La Paz): $dayText 08:00").assertExists()
        rule.onNodeWithText("Cita (La Paz): $dayText 08:30").assertExists()
        // The approved order shows the formal total of the 350 quote, with a decimal comma.
        rule.onNodeWithText("Formal final: Bs. 350,00").assertExists()
    }

    @Test
    fun offlineShowsTheBannersAndKeepsTheList() {
        setUp()
        openHistory()
        waitForText("Orden #1001")
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // Marks the default network inactive; the refresh then makes the screen notice it is
        // offline.
        shadowOf(cm).setDefaultNetworkActive(false)
        rule.onNodeWithText("↻").performClick()
        waitForText("Sin conexión. Conéctate a internet para consultar el historial y responder cotizaciones.")
        // Offline, the detail refuses to open and the list already loaded stays on screen.
        click("Ver detalle completo")
        waitForText("Requiere conexión para abrir el detalle.")
        rule.onNodeWithText("Orden #1001").assertExists()
    }

    @Test
    fun orderDetailShowsTheOrderQuotesPhotosAndHistoryAndBackReturns() {
        setUp(photos = true, approve = true)
        openDetail()
        // Only one of the two photos was published, so the count is 1.
        shows(
            "Orden #1001", "Taller: Taller Central", "Vehículo: Toyota Corolla (2015)", "Cita (La Paz): $dayText 08:00",
            "Total formal autorizado (BASE + EXTRAS): Bs. 350,00", "Diagnóstico del mecánico: Filtro de aceite saturado",
            "Presupuestos (1)", "Presupuesto base · versión 1", "Aprobada", "Total: Bs. 350,00",
            "Evidencias fotográficas publicadas (1)", "Evidencia", "Historial de estados",
        )
        rule.onNodeWithText("Cambio de aceite y filtro", substring = true).assertExists()
        rule.onNodeWithText("Respuesta registrada: APROBADA", substring = true).assertExists()
        // Each of the four states reached must appear as a bullet line in the state history.
        listOf("Agendado", "En revisión", "Cotizado", "Aprobado").forEach {
            rule.onNodeWithText("• $it · ", substring = true).performScrollTo().assertExists()
        }
        click("← Volver")
        waitForText("Ver detalle completo")
    }

    @Test
    fun approvingAPendingBaseQuoteMovesTheOrder() {
        val id = setUp()
        openDetail()
        // A pending base quote offers both answers.
        shows("Pendiente de respuesta", "Rechazar")
        click("Aprobar")
        waitForText("Cotización aprobada.")
        waitForText("Respuesta registrada: APROBADA", substring = true)
        shows("Aprobada", "Aprobado")
        rule.onNodeWithText("Rechazar").assertDoesNotExist()
        // Approval moves the order to APROBADO and the quote to APROBADA.
        assertEquals("APROBADO", row("ordenes_servicio", id).str("estado"))
        assertEquals("APROBADA", backend.rows("cotizaciones").single().str("estado"))
    }

    @Test
    fun answeringAQuoteChangedMeanwhileShowsTheVersionConflict() {
        val id = setUp()
        openDetail()
        // The quote is approved behind the screen after the detail has loaded, so the screen still
        // holds the old version.
        runBlocking { approveBehindTheScreen(id) }
        click("Rechazar")
        waitForText("El registro cambió en el servidor (conflicto de versión). Actualiza antes de reintentar.")
        assertEquals("APROBADA", backend.rows("cotizaciones").single().str("estado"))
        // The rejection was refused: the quote stays approved and only the first answer is stored.
        assertEquals(1, backend.rows("respuestas_cotizacion").size)
    }

    @Test
    fun openingAPublishedPhotoOpensItsSignedUrl() {
        setUp(photos = true)
        val scenario = openDetail()
        click("Abrir")
        // Polls with peekNextStartedActivity, which does not consume the intent, until Abrir has
        // started an activity.
        rule.waitUntil(15_000) {
            var started: Intent? = null
            scenario.onActivity { started = shadowOf(it).peekNextStartedActivity() }
            started != null
        }
        scenario.onActivity {
            // nextStartedActivity consumes the intent; its URL must be a signed storage link under
            // the evidencias bucket.
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString!!, intent.dataString!!.contains("/storage/v1/object/sign/evidencias/"))
        }
    }

    companion object {
        /**
         * Workshop id used for both the slot lookup and the bookings.
         */
        const val TALLER = "00000000-0000-4000-8000-0000000000a1"

        /** Robolectric's default network lacks NET_CAPABILITY_INTERNET, which a connected device reports. */
        fun deviceHasInternet(app: SemecanicosApp) {
            val cm = app.getSystemService(ConnectivityManager::class.java)!!
            val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
            // Attaches capabilities that include INTERNET to the currently active network.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
