/*
 * Checks start-up with no backend settings: the activity launches and a sign-in attempt names the
 * missing setting.
 */
package bo.semecanicos.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Without SUPABASE_URL and SUPABASE_ANON_KEY the app still starts and says what is missing. */
@RunWith(RobolectricTestRunner::class)
class UnconfiguredStartTest {

    /**
     * Unlike AppTest, this rule launches MainActivity itself, and nothing here sets the backend
     * system properties.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun signInSaysWhichSettingsAreMissing() {
        rule.onNodeWithText("Correo electrónico").performTextInput("ana@correo.bo")
        rule.onNodeWithText("Contraseña").performTextInput("secreta1")
        rule.onNodeWithText("Ingresar").performClick()
        // Substring match: the message only has to contain the SUPABASE_URL phrase, and the text
        // around it is not checked.
        rule.onNodeWithText("Falta configurar SUPABASE_URL", substring = true).assertExists()
    }
}
