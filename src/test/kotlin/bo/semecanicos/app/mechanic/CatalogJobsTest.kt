/*
 * Drives the mechanic's catalogue screen end to end in a Compose UI test on the backend that
 * AppTest provides. The mechanic signs in, opens the tab, and creates or edits services through
 * the editor dialog; the test then reads the stored catalogo_servicios rows to check what was
 * saved. The helpers open the tab and wait for the seeded list, type into fields found by their
 * label, and look up a stored row by code.
 */
package bo.semecanicos.app.mechanic

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import bo.semecanicos.app.AppTest
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** The mechanic's "Catálogo" tab: the workshop's services, created and edited through the editor dialog. */
@Config(qualifiers = "w320dp-h800dp") // a text field in a dialog never idles above 320dp (robolectric#8460)
class CatalogJobsTest : AppTest() {

    private fun openCatalog() {
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Catálogo")
        rule.onNodeWithText("Catálogo").performClick()
        // The first seeded code is the signal that the list has loaded.
        waitForText("Código: BATERIA_CAMBIO")
    }

    // At 320dp the header row leaves the button no width, so it is pressed through its click action.
    private fun newService() = rule.onNodeWithText("Nuevo servicio").performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Fields are scrolled into view first because the narrow dialog does not show them all, and
     * performTextReplacement overwrites any earlier text.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * Returns null when no row has that code; callers use !!, so a missing save fails there.
     */
    private fun service(codigo: String): JsonObject? = backend.rows("catalogo_servicios").firstOrNull { it["codigo"]?.jsonPrimitive?.content == codigo }

    @Test
    fun listsTheWorkshopsServicesByCodeWithBolivianAmounts() {
        openCatalog()
        // Collects the text of every node that shows a code, in screen order.
        val codes = rule.onAllNodes(hasText("Código: ", substring = true)).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Services are listed sorted by code, and take(codes.size) allows for the lazy list having
        // composed only some of them.
        assertEquals(listOf("Código: BATERIA_CAMBIO", "Código: CAMBIO_ACEITE", "Código: DIAG_GENERAL", "Código: FRENOS_PASTILLAS").take(codes.size), codes)
        rule.onNodeWithText("MO: Bs. 50 – 80").assertExists()
        rule.onNodeWithText("Repuesto: Bs. 600 – 900").assertExists()
    }

    @Test
    fun nuevoServicioThenEditarStoreTheServiceOnTheBackend() {
        openCatalog()
        newService()
        // The code is typed lowercase with spaces and is stored trimmed and uppercased as
        // ALINEADO.
        type("Código", " alineado ")
        type("Nombre", "Alineación y balanceo")
        type("Mano de obra mínima", "100")
        // A decimal comma is accepted and stored as 150.5.
        type("Mano de obra máxima", "150,5")
        rule.onAllNodes(isToggleable())[0].performClick() // Repuesto pendiente según inspección
        type("Duración estimada (minutos)", "90")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Servicio del catálogo guardado.")
        val created = service("ALINEADO")!!
        // repuesto_min stays null while parts are pending; keys absent from the row are read as
        // JsonNull, so content gives "null".
        assertEquals(listOf("150.5", "true", "null", "90", "true"),
            listOf("mano_obra_max", "repuesto_pendiente", "repuesto_min", "duracion_min", "activo").map { (created[it] ?: JsonNull).jsonPrimitive.content })
        // A reload that never shows the spinner keeps the list on its first item, so the new first service may sit above it.
        idleUntil { runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Código: ALINEADO")) }.isSuccess }
        waitForText("Repuesto: pendiente para inspección")

        rule.onAllNodesWithText("Editar")[0].performClick() // ALINEADO sorts first
        // The first toggle now turns pending parts off, so the parts range fields take effect.
        rule.onAllNodes(isToggleable())[0].performClick()
        type("Repuesto mínimo", "40")
        type("Repuesto máximo", "60")
        // The active switch lies below the fold of the dialog, hence the scroll.
        rule.onAllNodes(isToggleable())[1].performScrollTo().performClick() // Servicio activo
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Repuesto: Bs. 40 – 60")
        val edited = service("ALINEADO")!!
        // The unchanged id shows the edit updated the same row, and removeSuffix(".0") lets 40 and
        // 40.0 compare equal.
        assertEquals(listOf(created["id"]!!.jsonPrimitive.content, "false", "40", "60", "false"),
            listOf("id", "repuesto_pendiente", "repuesto_min", "repuesto_max", "activo").map { edited[it]!!.jsonPrimitive.content.removeSuffix(".0") })
        // The card shows the duration and the inactive state on one line.
        rule.onNodeWithText("Duración estimada: 90 min | Inactivo").assertExists()
    }

    @Test
    fun editorChecksRefuseABadCodeAMinAboveMaxAndADurationOutOfRange() {
        openCatalog()
        newService()
        // Every check fails at once: A-1 breaks the code rule, labour and parts have min above
        // max, and duration 5 is below 15.
        type("Código", "A-1")
        type("Nombre", "Prueba")
        type("Mano de obra mínima", "200")
        type("Mano de obra máxima", "100")
        type("Repuesto mínimo", "50")
        type("Repuesto máximo", "10")
        type("Duración estimada (minutos)", "5")
        rule.onNodeWithText("Guardar").performClick()
        listOf(
            "El código debe tener entre 2 y 50 caracteres",
            "Mano de obra mínima no puede superar la máxima.",
            "Repuesto mínimo no puede superar el máximo.",
            "La duración estimada debe estar entre 15 y 600 minutos.",
        ).forEach { waitForText(it, substring = true) }
        // Nothing was written, so the count still matches the four seeded services.
        assertEquals(4, backend.rows("catalogo_servicios").size)

        // Once corrected, the same dialog saves.
        type("Código", "PRUEBA_1")
        // Raising each max above its min and setting duration to 600, the upper allowed value,
        // clears every error.
        type("Mano de obra máxima", "250")
        type("Repuesto máximo", "80")
        type("Duración estimada (minutos)", "600")
        rule.onNodeWithText("Guardar").performClick()
        waitForText("Servicio del catálogo guardado.")
        assertEquals("600", service("PRUEBA_1")!!["duracion_min"]!!.jsonPrimitive.content)
    }
}
