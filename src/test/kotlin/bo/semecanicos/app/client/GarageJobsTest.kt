/*
 * UI tests of the client's garage, run signed in as the seeded client. Vehicles are usually
 * created or archived through garageRepository directly. Actualizar is then clicked so the screen
 * reloads and shows the new rows. Results are checked both on screen and in the backend's
 * vehiculos and qr_vehiculo tables.
 */
package bo.semecanicos.app.client

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.test.core.app.ActivityScenario
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.MainActivity
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.ui.client.GarageViewModel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The client's garage: list, editor, "Completar datos", archive, vehicle QR and QR check. */
class GarageJobsTest : AppTest() {

    /**
     * Read on every access, because the Application is created lazily for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp
    private val garage get() = app.garageRepository

    /**
     * Returns null when the key is missing or holds JSON null, which lets revocado_en be compared
     * with null.
     */
    private fun JsonObject.str(key: String) = get(key)?.jsonPrimitive?.contentOrNull

    /**
     * Waits for the empty-garage text, so every caller starts with zero vehicles.
     */
    private fun openGarage(): ActivityScenario<MainActivity> =
        launchSignedIn(CLIENT, CLIENT_PASSWORD).also { waitForText("Tu garaje está vacío") }

    /**
     * Year 2015, not approximate, category and origin desconocido, and empty alias and plate;
     * getOrThrow fails the test on any refusal.
     */
    private fun addVehicle(marca: String, modelo: String, active: Int = 0): VehiculoDto = runBlocking {
        garage.createVehicle(marca, modelo, "2015", false, "desconocido", "desconocido", "", "", active).getOrThrow()
    }

    /**
     * Scrolls first because the editor is taller than the screen, then replaces the field's whole
     * text.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).apply { performScrollTo(); performTextClearance(); performTextInput(text) }

    private fun cardMenu(title: String, item: String) {
        // The menu button is found by a content description built from the card title, so the
        // title must match exactly.
        rule.onNodeWithContentDescription("Más acciones para $title").performClick()
        rule.onNodeWithText(item).performClick()
    }

    @Test
    fun listShowsActiveVehiclesAndArchivedOnesBehindTheChip() {
        openGarage()
        // The counter shows active vehicles against the limit of 10.
        rule.onNodeWithText("0 de 10 vehículos").assertExists()
        val old = addVehicle("Suzuki", "Swift")
        addVehicle("Kia", "Rio", 1)
        // The Suzuki is archived behind the screen; the list only changes once Actualizar reloads
        // it.
        runBlocking { garage.setArchived(old.id, true, 2).getOrThrow() }
        rule.onNodeWithText("Actualizar").performClick()
        // Only the Kia is active, giving 1 of 10; the archived Suzuki stays hidden until the
        // Archivados chip is selected.
        waitForText("1 de 10 vehículos")
        rule.onNodeWithText("Kia Rio (2015)").assertExists()
        rule.onNodeWithText("Suzuki Swift (2015)").assertDoesNotExist()
        rule.onNodeWithText("Archivados").performClick()
        rule.onNodeWithText("Suzuki Swift (2015)").assertExists()
        // An archived vehicle carries the Archivado label when listed.
        rule.onNodeWithText("Archivado").assertExists()
    }

    @Test
    fun editorChecksFillsFromOneLineAndSavesEveryField() {
        openGarage()
        rule.onNodeWithText("Agregar vehículo").performClick()
        rule.onNodeWithText("Guardar").performClick()
        // One message lists every failed field; it shows in the editor and on the garage behind it.
        waitForText("La marca es obligatoria (máx. 40 caracteres).", substring = true)
        waitForText("El año debe estar entre 1950", substring = true)

        type("Tu vehículo", "Toyota Hilux 2015")
        // Completar datos fills brand, model and year from the one-line description; nothing is
        // saved yet.
        rule.onNodeWithText("Completar datos").performClick()
        waitForText("Datos completados. Revisa y guarda el vehículo.")
        // 1949 is one below the lower bound, so only the year error is left; the brand error is
        // gone because Completar datos filled the brand.
        type("Año", "1949")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("El año debe estar entre 1950", substring = true)
        rule.onNodeWithText("La marca es obligatoria", substring = true).assertDoesNotExist()
        type("Año", "2016")
        // Only the checkbox beside the label toggles.
        rule.onNode(isToggleable() and hasAnySibling(hasText("El año es aproximado"))).performScrollTo().performClick()
        // Más datos reveals the extra fields; the category filled from the line is checked before
        // it is changed.
        rule.onNodeWithText("Más datos").performScrollTo().performClick()
        rule.onNodeWithText("Pickup / carga").assertExists()
        rule.onNodeWithText("Categoría").performScrollTo().performClick()
        rule.onNodeWithText("SUV / 4x4").performClick()
        type("Alias", "Trabajo")
        // A lower-case plate is stored in upper case: 1234abc becomes 1234ABC.
        type("Placa", "1234abc")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Vehículo guardado correctamente.")
        // With an alias set, the card title becomes alias · brand model (year).
        waitForText("Trabajo · Toyota Hilux (2016)")

        val row = backend.rows("vehiculos").single()
        // Stored values in column order; origen was never chosen in the form, yet it is stored as
        // japones_coreano.
        assertEquals(
            listOf("Toyota", "Hilux", "2016", "true", "suv_4x4", "japones_coreano", "Trabajo", "1234ABC"),
            listOf("marca", "modelo", "anio", "anio_aproximado", "categoria", "origen", "alias", "placa").map { row.str(it) }
        )
        // Editing through the card menu updates the same row, so vehiculos still holds a single
        // vehicle.
        cardMenu("Trabajo · Toyota Hilux (2016)", "Editar")
        type("Modelo", "Hilux SRV")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Trabajo · Toyota Hilux SRV (2016)")
        assertEquals("Hilux SRV", backend.rows("vehiculos").single().str("modelo"))
    }

    /**
     * runBlocking wraps the whole body so the suspend repository calls can be made directly.
     */
    @Test
    fun completarDatosShowsTheFunctionsErrorAndRefusesABadLineWithoutCalling() = runBlocking {
        launch()
        waitForText("Inicia sesión")
        // Signed out, the function answers 401 with its own message, which is what the user sees.
        assertEquals("Sesión requerida.", garage.identificarVehiculo("Toyota Corolla 2015").exceptionOrNull()?.message)
        // With the backend stopped, any answer below must come from checks made before a call.
        backend.stop()
        // A blank line and an 81-character line (one over the 80 limit) both get the same message.
        for (line in listOf("   ", "x".repeat(81))) {
            assertEquals(
                "Escribe hasta 80 caracteres, por ejemplo: Toyota Corolla 2015.",
                garage.identificarVehiculo(line).exceptionOrNull()?.message
            )
        }
    }

    @Test
    fun changingTheClassOfAMechanicConfirmedVehicleWarns() {
        val scenario = openGarage()
        val v = addVehicle("Ford", "Ranger")
        // The editor's save, on the view model the screen uses, for a vehicle a mechanic confirmed.
        scenario.onActivity {
            // Saving a new category and origin for a vehicle a mechanic confirmed adds a
            // reconfirmation note to the success message; the completion callback is ignored.
            ViewModelProvider(it, GarageViewModel.Factory(app))[GarageViewModel::class.java].saveVehicle(
                v.copy(clasificacionConfirmadaPor = "mecanico"), "Ford", "Ranger", "2015", false,
                "pickup_carga", "americano", "", ""
            ) {}
        }
        waitForText("Vehículo guardado. Al cambiar categoría u origen, el taller deberá reconfirmar la clasificación.")
    }

    @Test
    fun archiveAndUnarchiveFromTheCardMenu() {
        openGarage()
        addVehicle("Kia", "Rio")
        rule.onNodeWithText("Actualizar").performClick()
        waitForText("Kia Rio (2015)")
        cardMenu("Kia Rio (2015)", "Archivar")
        // Archiving reports that the vehicle's QR was revoked, and the active count drops to 0.
        waitForText("Vehículo archivado (su QR fue revocado).")
        waitForText("0 de 10 vehículos")
        assertEquals("true", backend.rows("vehiculos").single().str("archivado"))
        rule.onNodeWithText("Archivados").performClick()
        // The archived card in the Archivados view offers Desarchivar.
        rule.onNodeWithText("Desarchivar").performClick()
        waitForText("Vehículo reactivado.")
        waitForText("1 de 10 vehículos")
        assertEquals("false", backend.rows("vehiculos").single().str("archivado"))
    }

    @Test
    fun tenActiveVehiclesBlockAnEleventhAndAnUnarchive() {
        openGarage()
        // One archived vehicle plus ten active ones make eleven rows.
        val first = addVehicle("Kia", "Rio")
        runBlocking { garage.setArchived(first.id, true, 1).getOrThrow() }
        (0 until 10).forEach { addVehicle("Kia", "Picanto $it", it) }
        // An eleventh active vehicle is refused with the limit message, and no row is added.
        assertEquals(
            "Alcanzaste el límite de 10 vehículos activos.",
            runBlocking { garage.createVehicle("Kia", "Extra", "2015", false, "desconocido", "desconocido", "", "", 10) }
                .exceptionOrNull()?.message
        )
        rule.onNodeWithText("Actualizar").performClick()
        waitForText("10 de 10 vehículos")
        // At 10 of 10, the Nuevo button is disabled.
        rule.onNodeWithText("Nuevo").assertIsNotEnabled()
        rule.onNodeWithText("Archivados").performClick()
        // The archived card sits below ten active cards, so the list is scrolled until Desarchivar
        // is in view.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Desarchivar"))
        rule.onNodeWithText("Desarchivar").performClick()
        // Unarchiving is refused at the limit: there are still eleven rows, and exactly one is
        // archived.
        waitForText("No puedes desarchivar: ya tienes 10 vehículos activos.")
        assertEquals(11, backend.rows("vehiculos").size)
        assertEquals(1, backend.rows("vehiculos").count { it.str("archivado") == "true" })
    }

    @Test
    fun vehicleQrIsDrawnCopiedRotatedAndRevoked() {
        openGarage()
        addVehicle("Kia", "Rio")
        rule.onNodeWithText("Actualizar").performClick()
        waitForText("Kia Rio (2015)")
        cardMenu("Kia Rio (2015)", "Código QR")
        waitForText("QR de vehículo · Kia Rio (2015)")
        // Opening the QR view issues a token, which is the only qr_vehiculo row so far.
        val first = backend.rows("qr_vehiculo").single().str("token")!!
        // The link shown ends in /v# followed by the token.
        rule.onNodeWithText("/v#$first").assertExists()
        // The absence of the error text means the QR image was drawn.
        rule.onNodeWithText("No se pudo generar el gráfico QR", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Copiar").performClick()
        // Copiar puts the link on the system clipboard, and the first clip item must equal the
        // shown text.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("/v#$first", clip.getItemAt(0).text.toString())

        rule.onNodeWithText("Generar nuevo").performClick()
        // Waits on the backend table itself until the second row exists.
        rule.waitUntil(15_000) { backend.rows("qr_vehiculo").size == 2 }
        // The one row without revocado_en holds the new token, which must be on screen; the old
        // token no longer resolves as authorised.
        waitForText(backend.rows("qr_vehiculo").single { it.str("revocado_en") == null }.str("token")!!, substring = true)
        assertFalse(runBlocking { garage.resolverQrVehiculo(first).getOrThrow() }.autorizado)

        // Revocar invalidates the remaining token, after which every qr_vehiculo row has
        // revocado_en set.
        rule.onNodeWithText("Revocar").performClick()
        waitForText("QR revocado (1 identificador(es) invalidado(s)).")
        assertTrue(backend.rows("qr_vehiculo").all { it.str("revocado_en") != null })
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp") // a text field in a dialog wider than 320dp never idles (robolectric#8460)
    fun verificarQrAuthorisesTheOwnerAndRefusesOtherTokens() {
        openGarage()
        val v = addVehicle("Kia", "Rio")
        // The token is issued through the repository rather than the UI, so the test knows it in
        // advance.
        val token = runBlocking { garage.emitirQrVehiculo(v.id).getOrThrow() }.qrToken
        // Opens Verificar QR from the garage's overflow menu, types the text and submits it.
        fun verify(text: String) {
            rule.onNodeWithContentDescription("Más acciones del garaje").performClick()
            rule.onNodeWithText("Verificar QR").performClick()
            rule.onNodeWithText("QR o token").performTextInput(text)
            rule.onNodeWithText("Verificar").performClick()
        }
        // A full link with the token after # is accepted, and access is reported as owner.
        verify("https://semecanicos.bo/v#$token")
        waitForText("QR autorizado: Kia Rio (2015)", substring = true)
        rule.onNodeWithText("Acceso: Propietario", substring = true).assertExists()

        val invalid = "QR no válido, revocado, expirado o sin autorización para tu cuenta."
        // After the revocation, the same token, a 64-character string and text with no token all
        // get the same refusal.
        runBlocking { garage.revocarQrVehiculo(v.id).getOrThrow() }
        for (text in listOf(token, "f".repeat(64), "sin token aquí")) {
            // Closes the previous result dialog before the next check.
            rule.onNodeWithText("Cerrar").performClick()
            // With the stand-in gone, only a call-free answer can still say "not valid".
            if (text.length < 64) backend.stop()
            verify(text)
            waitForText(invalid)
        }
    }
}
