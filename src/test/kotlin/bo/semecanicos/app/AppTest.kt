package bo.semecanicos.app

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import bo.semecanicos.stubs.BackendStandIn
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Runs the app as a person would: MainActivity on SemecanicosApp, pointed by its settings at a backend
 * stand-in started for each test (before the Application is created).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
abstract class AppTest {

    protected val backend: BackendStandIn = BackendStandIn().start().also {
        System.setProperty("SUPABASE_URL", it.url)
        System.setProperty("SUPABASE_ANON_KEY", it.anonKey)
    }

    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun stopBackend() {
        backend.stop()
        System.clearProperty("SUPABASE_URL")
        System.clearProperty("SUPABASE_ANON_KEY")
    }

    protected fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Waits for a condition, running the main looper's posted work (coroutine results) meanwhile. */
    protected fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) =
        rule.waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idle(); condition() }

    /** Waits for a text (or, with present = false, for it to go). */
    protected fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000, present: Boolean = true) =
        idleUntil(timeoutMs) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() == present }

    /** Starts the app and signs in through the sign-in screen. */
    protected fun launchSignedIn(email: String, password: String): ActivityScenario<MainActivity> {
        val scenario = launch()
        waitForText("Inicia sesión")
        rule.onNodeWithText("Correo electrónico").performTextInput(email)
        rule.onNodeWithText("Contraseña").performTextInput(password)
        rule.onNodeWithText("Ingresar").performClick()
        return scenario
    }

    companion object {
        const val CLIENT = "cliente@correo.bo"
        const val CLIENT_PASSWORD = "cliente123"
        const val MECHANIC = "mecanico@taller.bo"
        const val MECHANIC_PASSWORD = "taller123"
    }
}
