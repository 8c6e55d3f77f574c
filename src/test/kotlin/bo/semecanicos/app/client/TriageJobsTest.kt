/*
 * Drives the client triage screen end to end under Robolectric. Each test signs a client in and
 * creates a vehicle through the app's repositories, launches MainActivity, switches to the Triaje
 * tab and clicks through the flow by its visible Spanish text. The helpers build on each other:
 * click waits for a label, scrolls to it and taps it; answer taps several options with an idle
 * wait between them; reachOilChangeSlot chains the maintenance path up to a chosen slot. Outcomes
 * are checked on screen and in the backend's ordenes_servicio rows. The last test drives
 * TriageViewModel directly to check that overtaken work leaves no loading flag set.
 */
package bo.semecanicos.app.client

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ActivityScenario
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.MainActivity
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.CategoriaSintoma
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.ui.client.TriageViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Client triage tab: questions, contradiction, pre-diagnosis and booking, against the stand-in. */
class TriageJobsTest : AppTest() {

    /**
     * Cast to SemecanicosApp so the tests sign in and create data through the same repository
     * instances the app holds.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp

    /** Signs in (or signs up) through the app's AuthRepository, adds a vehicle, starts MainActivity on the triage tab. */
    private fun openTriage(signUpEmail: String? = null, before: suspend (VehiculoDto) -> Unit = {}): ActivityScenario<MainActivity> {
        // The suspend repository calls run blocking, so the session and the vehicle exist before
        // the activity starts. getOrThrow fails the test at once if either call returns a failure.
        runBlocking {
            // A given email signs up a fresh account with a fixed password; otherwise the shared
            // CLIENT account signs in. The test expecting the missing name and phone message uses
            // the fresh-account path.
            if (signUpEmail != null) app.authRepository.signUp(signUpEmail, "nuevo123").getOrThrow()
            else app.authRepository.signIn(CLIENT, CLIENT_PASSWORD).getOrThrow()
            // The created vehicle is handed to before, so callers can seed bookings for it while
            // still signed in and before the UI starts.
            before(app.garageRepository.createVehicle("Toyota", "Corolla", "2015", false, "sedan_compacto", "japones_coreano", "", "", 0).getOrThrow())
        }
        HistoryJobsTest.deviceHasInternet(app)
        val scenario = launch()
        // Waiting for the vehicle label makes sure the garage data is on screen before switching
        // tabs.
        waitForText("Toyota Corolla (2015)")
        tab("Triaje").performClick()
        // The workshop name appearing is taken as the sign that the triage tab has loaded.
        waitForText("Taller Central")
        return scenario
    }

    /**
     * Only nodes with the Tab role match, so a tab label cannot collide with the same text
     * elsewhere on screen.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun click(text: String) {
        // Waiting first avoids racing asynchronous loads. The scroll lets the click reach nodes
        // that lie outside the visible part of a scrolling container.
        waitForText(text)
        rule.onNodeWithText(text).performScrollTo().performClick()
    }

    private fun shows(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertExists() }

    /**
     * The idle wait after each click lets the next question render before the following option is
     * looked up.
     */
    private fun answer(vararg options: String) = options.forEach { click(it); rule.waitForIdle() }

    /**
     * Tries the next six days in La Paz and takes the first that is not a Sunday; on a Saturday,
     * for example, tomorrow is skipped and the day after is returned. Starting at 1 keeps today
     * out, and six days always contain a non-Sunday.
     */
    private fun nextWorkingDay(): LocalDate =
        (1L..6L).map { BoliviaFormatters.todayLaPaz().plusDays(it) }.first { it.dayOfWeek != DayOfWeek.SUNDAY }

    /** Mantenimiento → "Cambio de aceite" → a working day → its 08:00 slot. */
    private fun reachOilChangeSlot() {
        click("Mantenimiento")
        click("Iniciar triaje")
        click("Cambio de aceite")
        waitForText("Cambio de aceite programado")
        val day = nextWorkingDay()
        // Day chips are labelled day/month without padding, such as 5/3.
        click("${day.dayOfMonth}/${day.monthValue}")
        click("08:00")
    }

    /**
     * Checks three things: questions come one at a time with a counter and a reason line; Cambiar
     * problema goes back to the symptom picker and keeps the typed description; Reiniciar triaje
     * clears both the answers and the description.
     */
    @Test
    fun questionsComeOneByOneAndChangeProblemAndRestartWork() {
        openTriage()
        click("Otro síntoma")
        waitForText("Problema: Otro síntoma")
        rule.onNodeWithText("Describe el problema (opcional)").performTextInput("Huele a quemado")
        click("Iniciar triaje")
        waitForText("¿Sale humo del motor o del escape?")
        shows("Pregunta 1 de 7", "¿Por qué preguntamos? El humo puede indicar un riesgo de incendio o daño grave.", "Sí")
        click("No")
        waitForText("¿Puedes conducir el vehículo con normalidad?")
        shows("Pregunta 2 de 7")

        click("Cambiar problema")
        waitForText("¿Qué problema tiene tu vehículo?")
        // The answered question must be gone, showing that changing the problem drops the triage
        // progress.
        rule.onNodeWithText("¿Puedes conducir el vehículo con normalidad?").assertDoesNotExist()
        shows("Huele a quemado")
        click("Mantenimiento")
        click("Iniciar triaje")
        waitForText("¿Qué mantenimiento necesitas?")
        shows("Pregunta 1 de 7", "Cambio de aceite", "Mantenimiento mayor", "Revisión general")

        click("Reiniciar triaje")
        waitForText("¿Qué problema tiene tu vehículo?")
        rule.onNodeWithText("¿Qué mantenimiento necesitas?").assertDoesNotExist()
        // Unlike after Cambiar problema, the description is gone after a restart.
        rule.onNodeWithText("Huele a quemado").assertDoesNotExist()
    }

    /**
     * Sí to smoke followed by Sí to normal driving is the conflicting pair. The conflict message
     * appears next to the critical urgency, and the correction button returns to question 1.
     */
    @Test
    fun contradictoryAnswersShowTheMessageAndAlertsAndClearingContinues() {
        openTriage()
        click("Otro síntoma")
        click("Iniciar triaje")
        waitForText("¿Sale humo del motor o del escape?")
        answer("Sí")
        waitForText("¿Puedes conducir el vehículo con normalidad?")
        answer("Sí")
        waitForText("Indicaste humo y a la vez que el vehículo funciona con normalidad; confirma tus respuestas.")
        shows("Urgencia: CRITICA", "Posible fuga de aceite o refrigerante. No conduzcas; solicita asistencia.")

        click("Corregir respuestas en conflicto")
        waitForText("¿Sale humo del motor o del escape?")
        shows("Pregunta 1 de 7")
    }

    /**
     * Smoke plus a vehicle that cannot be driven normally gives the critical pre-diagnosis, whose
     * formatted lines are checked one by one.
     */
    @Test
    fun criticalPreDiagnosisShowsTheFormattedResultAndOpensWhatsApp() {
        val scenario = openTriage()
        click("Otro síntoma")
        click("Iniciar triaje")
        waitForText("¿Sale humo del motor o del escape?")
        answer("Sí")
        waitForText("¿Puedes conducir el vehículo con normalidad?")
        answer("No")
        waitForText("Posible fuga de aceite o refrigerante")
        shows(
            "Urgencia: CRITICA", "Atención prioritaria · no conduzcas",
            "No conduzcas el vehículo hasta que un mecánico lo revise. Si no puede moverse con seguridad, solicita grúa o asistencia.",
            "Si sale humo, apaga el motor y aléjate del vehículo.", "No conduzcas; solicita asistencia.",
            "También podría ser: Requiere revisión general",
            "Servicios probables: Diagnóstico general, Revisión del sistema de enfriamiento",
            "Costo estimado: Bs. 220 – 350", "Reserva aproximadamente 120 min de revisión.",
            "• El humo indica fuga de fluidos sobre partes calientes.",
        )
        // Matched by substring and scrolled to before the check, since it may lie outside the
        // visible area.
        rule.onNodeWithText("Orientación referencial", substring = true).performScrollTo().assertExists()

        click("Contactar al taller por WhatsApp")
        // Robolectric records the started ACTION_VIEW intent on the activity's shadow instead of
        // opening anything. The test reads the intent back and checks the wa.me link prefix with
        // its URL-encoded greeting.
        scenario.onActivity {
            val intent = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertTrue(intent.dataString!!.startsWith("https://wa.me/59171111111?text=Hola%20Taller%20Central"))
        }
    }

    /**
     * The low-urgency maintenance result offers no WhatsApp button. Booking must write one order
     * in AGENDADO at 08:00 on the chosen day, and the confirmation must show that order's number.
     */
    @Test
    fun bookingASlotCreatesTheOrderAndItShowsInHistory() {
        openTriage()
        click("Mantenimiento")
        click("Iniciar triaje")
        click("Cambio de aceite")
        waitForText("Cambio de aceite programado")
        shows("Urgencia: BAJA", "Revisión cuando puedas", "Costo estimado: Bs. 280 – 470", "Reserva aproximadamente 45 min de revisión.")
        rule.onNodeWithText("Contactar al taller por WhatsApp").assertDoesNotExist()
        val day = nextWorkingDay()
        click("${day.dayOfMonth}/${day.monthValue}")
        click("08:00")
        click("Agendar")
        waitForText("Cita agendada: orden #", substring = true)

        // single() also asserts that exactly one order row was created.
        val orden = backend.rows("ordenes_servicio").single()
        assertEquals("AGENDADO", orden["estado"]!!.jsonPrimitive.content)
        // Only the prefix is compared: the LocalDate's ISO yyyy-mm-dd text followed by T08:00, so
        // any stored seconds or offset are ignored.
        assertTrue(orden["fecha_cita"]!!.jsonPrimitive.content.startsWith("${day}T08:00"))
        val numero = orden["numero"]!!.jsonPrimitive.content
        // The confirmation pads day and month to two digits, unlike the chip labels clicked
        // earlier.
        shows("Cita agendada: orden #$numero · ${day.dayOfMonth.toString().padStart(2, '0')}/${day.monthValue.toString().padStart(2, '0')}/${day.year} 08:00")

        click("Ver en historial")
        waitForText("Orden #$numero")
        shows("Agendado", "Ver detalle completo")
    }

    @Test
    fun bookingIsRefusedWithoutNameOrPhone() {
        openTriage(signUpEmail = "nuevo@correo.bo")
        reachOilChangeSlot()
        click("Agendar")
        waitForText("Completa tu nombre y teléfono boliviano (+591) en la pestaña Perfil antes de agendar.")
        assertTrue(backend.rows("ordenes_servicio").isEmpty())
    }

    /**
     * Three bookings seeded at slot indexes 2, 3 and 4 fill the limit before the screen opens. The
     * app's own limit message shows and no fourth row is written.
     */
    @Test
    fun bookingIsRefusedWithThreeActiveAppointments() {
        openTriage { v -> repeat(3) { book(v, it + 2) } }
        reachOilChangeSlot()
        click("Agendar")
        waitForText("Ya alcanzaste el máximo de 3 citas AGENDADO activas.")
        assertEquals(3, backend.rows("ordenes_servicio").size)
    }

    /**
     * Only two bookings exist when the screen loads. A third is added after the slot is chosen, so
     * the refusal comes from the server with its own wording and the row count stays at three.
     */
    @Test
    fun theServersRefusalShowsWhenTheThirdAppointmentWasBookedElsewhere() {
        lateinit var vehicle: VehiculoDto
        openTriage { v -> vehicle = v; repeat(2) { book(v, it + 2) } }
        reachOilChangeSlot()
        runBlocking { book(vehicle, 4) }
        click("Agendar")
        waitForText("Ya tienes 3 citas agendadas; alcanzaste el máximo.")
        assertEquals(3, backend.rows("ordenes_servicio").size)
    }

    /**
     * Without a vehicle the tab shows a hint, and starting the triage is refused with a message.
     */
    @Test
    fun startingWithoutAVehicleAsksForOne() {
        launchSignedIn(CLIENT, CLIENT_PASSWORD)
        waitForText("Mi perfil")
        tab("Triaje").performClick()
        waitForText("Registra o elige un vehículo en Mi garaje.")
        click("Otro síntoma")
        click("Iniciar triaje")
        waitForText("Selecciona o registra un vehículo primero.")
    }

    @Test
    fun responsesOvertakenByAChangeAreDroppedAndLeaveNothingLoading() {
        val vehicle = runBlocking {
            app.authRepository.signIn(CLIENT, CLIENT_PASSWORD).getOrThrow()
            app.garageRepository.createVehicle("Toyota", "Corolla", "2015", false, "sedan_compacto", "japones_coreano", "", "", 0).getOrThrow()
        }
        // Built directly, outside any screen, so its coroutines can be watched through
        // viewModelScope.
        val vm = TriageViewModel(app.triageRepository, app.orderRepository)
        // settled waits until the scope's Job has no child coroutines left, meaning every launched
        // load has finished or been cancelled.
        val settled = { idleUntil { vm.viewModelScope.coroutineContext[Job]!!.children.none() } }
        vm.loadInitialData()
        settled()
        // A slot request still running when the triage is reset.
        vm.loadAvailableSlots(60)
        // Resetting while the slot request is in flight must not leave isLoadingSlots stuck at
        // true.
        vm.resetTriage()
        settled()
        assertFalse(vm.state.value.isLoadingSlots)
        // A diagnosis still running when the symptom changes.
        vm.selectCategoria(CategoriaSintoma.MANTENIMIENTO)
        vm.startOrContinueTriage(vehicle)
        // Switching the category while the diagnosis runs must discard its result, leaving no
        // motorResult and no loading flag.
        vm.selectCategoria(CategoriaSintoma.OTRO)
        settled()
        assertNull(vm.state.value.motorResult)
        assertFalse(vm.state.value.isLoading)
    }

    /** Books the [index]-th slot of the working day through the app's TriageRepository (as from another device). */
    private suspend fun book(v: VehiculoDto, index: Int) {
        // Fetches the free slots for the next working day, passing 45. It picks the slot at hour 8
        // + index/2 and minute 0 or 30, so index 2 gives 09:00, 3 gives 09:30 and 4 gives 10:00.
        val slot = app.triageRepository.fetchAvailableSlots(HistoryJobsTest.TALLER, nextWorkingDay().toString(), 45).getOrThrow()
            .first { it.contains("T%02d:%02d".format(8 + index / 2, index % 2 * 30)) }
        // A fresh random UUID per call keeps each booking's last argument distinct.
        app.triageRepository.agendar(HistoryJobsTest.TALLER, v.id, "mantenimiento", mapOf("mant_tipo" to "aceite"), null, slot, UUID.randomUUID().toString()).getOrThrow()
    }

}
