/*
 * Smoke test of the first screen: it launches the app, checks that sign-in validates an empty
 * form, and writes a PNG of what is shown.
 */
package bo.semecanicos.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Test

/** The start: MainActivity comes up on the sign-in screen. The README's start command runs this class. */
class MainActivityTest : AppTest() {

    @Test
    fun startsOnSignInAgainstTheStandInAndLeavesAScreenshot() {
        val scenario = launch()
        waitForText("Inicia sesión")
        // With nothing typed, Ingresar must produce the email validation message.
        rule.onNodeWithText("Ingresar").performClick()
        rule.onNodeWithText("Ingresa un correo electrónico válido.").assertExists()

        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's measured size, so the image matches the screen
            // qualifier configured in AppTest.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; mkdirs creates the folders if they
            // are missing, and an existing file is overwritten.
            val file = File("target/screenshots/first-screen.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
