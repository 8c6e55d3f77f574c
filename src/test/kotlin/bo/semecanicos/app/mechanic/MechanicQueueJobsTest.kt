/*
 * Runs the mechanic's work queue against the test backend. The client's side is played by a second
 * Supabase client that signs in as the client and books orders through the app's own repositories.
 * The tests then check the list, the filter and detail screens, and refresh both by Actualizar and
 * by the realtime channel. They also check the fallback to today's orders cached in Room, the QR
 * check, and the error for an account without a workshop. The lazy client is created once per test
 * instance and shared by vehicle and book.
 */
package bo.semecanicos.app.mechanic

import android.content.ContextWrapper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.core.security.SecureSessionManager
import bo.semecanicos.app.data.remote.TriageAgendarResponse
import bo.semecanicos.app.data.repository.GarageRepository
import bo.semecanicos.app.data.repository.TriageRepository
import bo.semecanicos.app.ui.mechanic.MechanicQueueViewModel
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The mechanic's queue ("Mis trabajos"): orders booked by the client, live updates, today's cache, QR check. */
class MechanicQueueJobsTest : AppTest() {

    /**
     * Reads the Robolectric application on each access.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp

    /** The client's side: a second app client signed in as the client, its session stored apart from the app's. */
    private val client: SupabaseClient by lazy {
        // Prefixing every preferences name with client_ keeps the client's stored session from
        // overwriting the mechanic's.
        val prefs = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String?, mode: Int) = super.getSharedPreferences("client_$name", mode)
        }
        // Only the session manager gets the wrapped context, and !! makes a null result from
        // create fail here.
        SupabaseClientProvider.create(app, app.appConfig, SecureSessionManager(prefs))!!.also {
            runBlocking { it.auth.signInWith(Email) { email = CLIENT; password = CLIENT_PASSWORD } }
        }
    }

    private fun vehicle(modelo: String = "Corolla") = runBlocking {
        // Category and origin are desconocido, and alias and placa are empty.
        GarageRepository(client).createVehicle("Toyota", modelo, "2015", false, "desconocido", "desconocido", "", "", 0).getOrThrow()
    }

    /** The client books [vehiculoId] at Taller Central in the first free slot from [from] on. */
    private fun book(vehiculoId: String = vehicle().id, from: LocalDate = BoliviaFormatters.todayLaPaz(), at: String? = null): TriageAgendarResponse = runBlocking {
        val triage = TriageRepository(client)
        // Looks from the given day through seven days later for 60-minute slots and takes the
        // first free one; firstNotNullOf throws NoSuchElementException if none is found.
        val slot = at ?: (0L..7L).firstNotNullOf { triage.fetchAvailableSlots(TALLER, from.plusDays(it).toString(), 60).getOrThrow().firstOrNull() }
        // A new random UUID is passed on each call, so repeated bookings do not share it.
        triage.agendar(TALLER, vehiculoId, "mantenimiento", emptyMap(), null, slot, UUID.randomUUID().toString()).getOrThrow()
    }

    @Test
    fun queueShowsWorkshopOrdersFilterAndDetailAndActualizarRefetches() {
        val first = book()
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Taller Central")
        waitForText("Orden #${first.numero}")
        // No offline operations are pending right after sign-in.
        rule.onNodeWithText("Pendientes: 0").assertExists()
        rule.onNodeWithText("Última sincronización:", substring = true).assertExists()

        // Listas has no orders yet, so the empty message shows; switching to Agendadas brings the
        // booked order back.
        rule.onNodeWithText("Filtro: Todas").performClick()
        rule.onNodeWithText("Listas").performClick()
        waitForText("No hay órdenes con el filtro seleccionado.")
        rule.onNodeWithText("Filtro: Listas").performClick()
        rule.onNodeWithText("Agendadas").performClick()
        waitForText("Orden #${first.numero}")

        rule.onNodeWithText("Orden #${first.numero}").performClick()
        // The detail title shows the order's version, which is 1 for a fresh booking.
        waitForText("Orden #${first.numero} (v1)")
        rule.onNodeWithText("Volver").performClick()
        waitForText("Mis trabajos")

        // With realtime dropped, the second order can only appear through Actualizar, which also
        // enqueues the unique immediate sync work checked below.
        backend.dropRealtimeConnections()
        val second = book()
        rule.onNodeWithText("Actualizar").performClick()
        waitForText("Orden #${second.numero}")
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("semecanicos_immediate_sync").get().isNotEmpty())
    }

    @Test
    fun liveChannelRefreshesTheQueueAndShowsTheFallbackWhenItDrops() {
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        // Waits for the channel before booking, so the new order arrives by realtime rather than
        // by a reload.
        waitForText("Realtime en vivo conectado.", substring = true)
        val booked = book()
        waitForText("Orden #${booked.numero}")

        backend.dropRealtimeConnections()
        waitForText("Realtime desconectado; usa Actualizar como respaldo.", substring = true)
        // The client reconnects after 7 s and rejoins the channel.
        waitForText("Realtime en vivo conectado.", substring = true, timeoutMs = 30_000)
        val afterRejoin = book()
        waitForText("Orden #${afterRejoin.numero}")
    }

    @Test
    fun unreachableBackendShowsTodaysCachedOrdersOnly() {
        val today = BoliviaFormatters.todayLaPaz()
        // One booking today at noon La Paz time (UTC-4) and one from tomorrow on, which lies
        // outside the day's cache.
        val todays = book(at = "${today}T12:00:00-04:00")
        val later = book(from = today.plusDays(1))
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Orden #${later.numero}")
        // Waiting for the Nunca text to go away ensures that a sync has finished and filled the
        // cache before the backend stops.
        waitForText("Última sincronización: Nunca", present = false)

        backend.stop()
        rule.onNodeWithText("Actualizar").performClick()
        // With the backend stopped, the list falls back to Room and shows only today's order.
        waitForText("Mostrando fichas del día en caché Room", substring = true)
        rule.onNodeWithText("Orden #${todays.numero}").assertExists()
        rule.onNodeWithText("Orden #${later.numero}").assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp") // a text field in a dialog never idles above 320dp (robolectric#8460)
    fun pastedVehicleQrIsAuthorisedOnlyForTheWorkshopThatServesIt() {
        val served = vehicle()
        book(served.id)
        // Only the served vehicle has an order at the workshop, so only its QR should be
        // authorised for this mechanic.
        val servedQr = runBlocking { GarageRepository(client).emitirQrVehiculo(served.id).getOrThrow() }
        val otherQr = runBlocking { GarageRepository(client).emitirQrVehiculo(vehicle("Hilux").id).getOrThrow() }
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Taller Central")

        rule.onNodeWithText("QR").performClick()
        // The first check pastes a full URL built from the relative urlQr, and the second uses the
        // bare token.
        rule.onNodeWithText("QR o token").performTextInput("http://semecanicos.bo${servedQr.urlQr}")
        rule.onNodeWithText("Verificar").performClick()
        waitForText("QR autorizado: Toyota Corolla (2015)", substring = true)
        rule.onNode(hasText("Acceso: Owner de taller que atiende el vehículo", substring = true)).assertExists()

        rule.onNodeWithText("QR o token").performTextReplacement(otherQr.qrToken)
        rule.onNodeWithText("Verificar").performClick()
        // One message covers a QR that is invalid, revoked, expired or outside the account's
        // access.
        waitForText("QR no válido, revocado, expirado o sin autorización para tu cuenta.")
    }

    @Test
    fun accountWithoutActiveWorkshopGetsTheMessageAndNoOrders() {
        // Signs in as the client, who owns no workshop, and drives the view model directly instead
        // of through the UI.
        launchSignedIn(CLIENT, CLIENT_PASSWORD)
        waitForText("Mi perfil", substring = true)
        val vm = MechanicQueueViewModel.Factory(app).create(MechanicQueueViewModel::class.java)
        vm.loadWorkshopAndOrders()
        // Polls for up to 15 seconds, idling Compose on each pass, until loadWorkshopAndOrders
        // reports an error.
        rule.waitUntil(15_000) { rule.waitForIdle(); vm.state.value.error != null }
        assertEquals("Tu cuenta tiene rol mecánico, pero ningún taller tiene owner_id asignado a tu UID.", vm.state.value.error)
        assertTrue(vm.state.value.workshop == null && vm.state.value.orders.isEmpty())
    }

    private companion object {
        /**
         * The workshop the client books at, which the mechanic's queue shows as Taller Central.
         */
        const val TALLER = "00000000-0000-4000-8000-0000000000a1"
    }
}
