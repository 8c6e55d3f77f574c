/*
 * End-to-end account tests driven through the UI on top of AppTest. After each step they check the
 * backend's tables and the app's own objects: the session manager, the local database, WorkManager
 * and view models. The helpers type into a field by its label, open the profile tab from the
 * client home, and sign out from there. registerDevice bypasses the UI: it initialises Firebase
 * and hands a token straight to the push registration manager.
 */
package bo.semecanicos.app.account

import android.Manifest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.security.SecureSessionManager
import bo.semecanicos.app.ui.auth.AuthViewModel
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Session and account jobs: sign-up, sign-in, restore, profile, push status and sign-out. */
class AccountJobsTest : AppTest() {

    /**
     * Read on every access, because the Application is created lazily for each test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp
    /**
     * The push text the profile shows before registerDevice has initialised Firebase.
     */
    private val noPush = "Los avisos en el teléfono aún no están disponibles en esta versión."

    /**
     * registerDevice creates a FirebaseApp, so every FirebaseApp is deleted after each test to
     * keep the next one starting without it.
     */
    @After
    fun dropFirebase() = FirebaseApp.getApps(app).forEach { it.delete() }

    /**
     * Clears the field before typing, so it ends up holding exactly the given text rather than
     * text appended to the old value.
     */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).apply { performTextClearance(); performTextInput(text) }

    private fun openProfile() {
        waitForText("Mi garaje")
        // The label can match more than one node, so the first match is clicked.
        rule.onAllNodesWithText("Mi perfil")[0].performClick()
        // The pending-count line is drawn only by the profile screen, so its presence shows that
        // the profile has been composed.
        waitForText("Pendientes de sincronizar", substring = true)
    }

    /**
     * The sign-out button is the last item in a scrolling column, so the test scrolls to it before
     * clicking.
     */
    private fun signOutFromProfile() = rule.onNodeWithText("Cerrar sesión").performScrollTo().performClick()

    /** Firebase set up as a configured build would have it, then a token handed to the manager. */
    private fun registerDevice(token: String) {
        // These options are enough for initializeApp to create the default FirebaseApp.
        FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("k").setProjectId("p").build()
        )
        // Grants POST_NOTIFICATIONS on the shadow application, as a user who allowed notifications
        // would have.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Blocks until the manager's call with the app's Supabase client returns, so the
        // dispositivos table can be read right after.
        runBlocking { app.pushRegistrationManager.registerTokenWithBackend(app.supabaseClient, token) }
    }

    @Test
    fun signUpChecksLocallyThenCreatesAClientAccountAndSignsIn() {
        val scenario = launch()
        waitForText("Inicia sesión")
        rule.onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
        type("Correo electrónico", "nuevo-correo.bo")
        type("Contraseña", "clave1")
        rule.onNodeWithText("Crear cuenta").performClick()
        rule.onNodeWithText("Ingresa un correo electrónico válido.").assertExists()
        type("Correo electrónico", "nuevo@correo.bo")
        type("Contraseña", "corta")
        rule.onNodeWithText("Crear cuenta").performClick()
        rule.onNodeWithText("La contraseña debe tener al menos 6 caracteres.").assertExists()
        // Both bad attempts were refused locally: perfiles still holds only the two seeded
        // accounts, so no sign-up reached the backend.
        assertEquals(2, backend.rows("perfiles").size)

        type("Contraseña", "clave123")
        rule.onNodeWithText("Crear cuenta").performClick()
        // A confirmed sign-up comes back with a session, so the app goes on to the client home.
        waitForText("Mi garaje")
        // The newest perfiles row is the new account, and it gets the cliente role.
        assertEquals("cliente", backend.rows("perfiles").last()["rol"]!!.jsonPrimitive.content)
        scenario.onActivity {
            // Asking the provider with the activity as owner returns the same AuthViewModel
            // instance the screen uses, so its state shows what the screen ended with.
            val state = ViewModelProvider(it, AuthViewModel.Factory(app))[AuthViewModel::class.java].state.value
            assertEquals("Cuenta creada e iniciada.", state.successMessage)
            assertFalse(state.isSignUpMode)
        }
    }

    @Test
    fun signInSendsTheMechanicHomeAndAWrongPasswordStaysOnSignIn() {
        launchSignedIn(MECHANIC, "equivocada")
        // The backend's error code appears as text, and the screen stays on sign-in.
        waitForText("invalid_credentials")
        rule.onNodeWithText("Inicia sesión").assertExists()
        // The email is still typed; only the password is replaced before retrying.
        type("Contraseña", MECHANIC_PASSWORD)
        rule.onNodeWithText("Ingresar").performClick()
        waitForText("Mis trabajos")
        // A mechanic lands on Mis trabajos and never sees the client home.
        rule.onNodeWithText("Mi garaje").assertDoesNotExist()
    }

    @Test
    fun aNewStartRestoresTheSessionUntilSignOut() {
        // close() destroys the activity, and the stored session must outlive it.
        launchSignedIn(CLIENT, CLIENT_PASSWORD).also { waitForText("Mi garaje") }.close()
        assertNotNull(runBlocking { SecureSessionManager(app).loadSession() }?.user?.id)

        launch()
        // check throws at once if the sign-in screen ever appears, so the restored session has to
        // go straight to the home.
        rule.waitUntil(15_000) {
            check(rule.onAllNodesWithText("Inicia sesión").fetchSemanticsNodes().isEmpty())
            rule.onAllNodesWithText("Mi garaje").fetchSemanticsNodes().isNotEmpty()
        }
        openProfile()
        signOutFromProfile()
        waitForText("Sesión cerrada.")
        assertNull(runBlocking { SecureSessionManager(app).loadSession() })
    }

    @Test
    fun profileShowsTheAccountAndSavesANormalisedPhone() {
        launchSignedIn(CLIENT, CLIENT_PASSWORD)
        openProfile()
        // The seeded client's name, phone and email, a pending count of zero and the no-push text
        // must all appear on the profile.
        listOf("Ana Pérez", "+59170000001", CLIENT, "Pendientes de sincronizar en este dispositivo: 0", noPush)
            .forEach { rule.onNodeWithText(it, substring = true).assertExists() }

        // A single space counts as an empty name, so the save must fail with the required-name
        // message.
        type("Nombre", " ")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("El nombre es obligatorio (máx. 100 caracteres).")
        type("Nombre", "Ana María Pérez")
        // A number starting with 5 is refused as a Bolivian mobile number.
        type("Teléfono (+591)", "512 34567")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Ingresa un celular boliviano", substring = true)
        // The stored name is unchanged, so a failed phone check stops the whole save, including
        // the valid new name.
        assertEquals("Ana Pérez", backend.rows("perfiles").first { it["id"]!!.jsonPrimitive.content.endsWith("2") }["nombre"]!!.jsonPrimitive.content)

        // The spaces are dropped and +591 is added in front: 712 34567 is stored as +59171234567.
        type("Teléfono (+591)", "712 34567")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Perfil actualizado correctamente.")
        val row = backend.rows("perfiles").first { it["nombre"]?.jsonPrimitive?.content == "Ana María Pérez" }
        assertEquals("+59171234567", row["telefono"]!!.jsonPrimitive.content)
        // The home now holds the new profile: the form is filled from it when the tab is opened again.
        rule.onNodeWithText("Garaje").performClick()
        openProfile()
        rule.onNodeWithText("+59171234567", substring = true).assertExists()
    }

    @Test
    fun aTokenHandedToTheManagerRegistersTheDevice() {
        launchSignedIn(CLIENT, CLIENT_PASSWORD)
        openProfile()
        waitForText(noPush)
        // Firebase is set up only after the profile shows the no-push text; afterwards a single
        // dispositivos row holds the token and the card's text updates.
        registerDevice("fcm-token-1")
        val device = backend.rows("dispositivos").single()
        assertEquals("fcm-token-1", device["token"]!!.jsonPrimitive.content)
        waitForText("Avisos activados en este dispositivo.")
    }

    @Test
    fun signOutUnregistersTheDeviceAndClearsLocalData() {
        launchSignedIn(CLIENT, CLIENT_PASSWORD)
        openProfile()
        registerDevice("fcm-token-2")
        signOutFromProfile()
        waitForText("Sesión cerrada.")
        rule.onNodeWithText("Inicia sesión").assertExists()
        // Sign-out keeps the device row but marks it inactive.
        assertEquals("false", backend.rows("dispositivos").single()["activo"]!!.jsonPrimitive.content)
        // No unsynced local operations remain after sign-out.
        assertEquals(0, runBlocking { app.database.mechanicLocalDao().countUnsyncedOps() })
    }

    @Test
    fun pendingWorkMakesSignOutAskFirstAndEachChoiceDoesWhatItSays() {
        launchSignedIn(CLIENT, CLIENT_PASSWORD)
        waitForText("Mi garaje")
        runBlocking {
            // Two notes queued offline through the repository make two unsynced items, which the
            // sign-out warning counts.
            repeat(2) { app.mechanicRepository.queueOfflineNote("orden-x", "taller-x", 1, "Nota $it").getOrThrow() }
        }
        openProfile()
        val warning = "Tienes 2 elemento(s) pendiente(s)"
        signOutFromProfile()
        waitForText(warning, substring = true)
        // Cancelar closes the warning without signing out.
        rule.onNodeWithText("Cancelar").performClick()
        rule.onNodeWithText(warning, substring = true).assertDoesNotExist()

        val work = WorkManager.getInstance(app)
        // Returns the ids of work enqueued under that unique name; a changed list shows that
        // Sincronizar primero enqueued a new sync.
        fun immediateIds() = work.getWorkInfosForUniqueWork("semecanicos_immediate_sync").get().map { it.id }
        val before = immediateIds()
        signOutFromProfile()
        waitForText(warning, substring = true)
        rule.onNodeWithText("Sincronizar primero").performClick()
        rule.onNodeWithText(warning, substring = true).assertDoesNotExist()
        // Syncing first enqueues new work but does not sign out, so the sign-out button is still
        // there.
        assertNotEquals(before, immediateIds())
        rule.onNodeWithText("Cerrar sesión").assertExists()

        signOutFromProfile()
        waitForText(warning, substring = true)
        // Eliminar y cerrar sesión discards the queued notes and signs out, leaving no unsynced
        // operations.
        rule.onNodeWithText("Eliminar y cerrar sesión").performClick()
        waitForText("Sesión cerrada.")
        assertEquals(0, runBlocking { app.database.mechanicLocalDao().countUnsyncedOps() })
    }
}
