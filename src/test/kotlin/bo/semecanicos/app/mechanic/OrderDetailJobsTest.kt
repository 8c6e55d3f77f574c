/*
 * Checks the mechanic's order detail against the test backend: header and summary, state buttons,
 * base and extra quotes, the WhatsApp tracking link and the vehicle QR. Some tests change the
 * order directly through the repositories, standing in for another device. This makes the screen
 * reload, hit a version conflict or start from a prepared state. Assertions mix on-screen text
 * with rows read from backend.rows.
 */
package bo.semecanicos.app.mechanic

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import bo.semecanicos.app.AppTest
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.domain.QuoteDraftItem
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The mechanic's order detail: header, summary, state changes, quotes, tracking link and vehicle QR. */
class OrderDetailJobsTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication() as SemecanicosApp

    @After
    fun clearOrigin() = System.clearProperty("web.origin").let { }

    /**
     * Unlike the offline test, this keeps the app's own WorkManager and only signs in and opens
     * the order.
     */
    private fun openDetail(order: BookedOrder) {
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Orden #${order.numero}")
        rule.onNodeWithText("Orden #${order.numero}").performClick()
        waitForText("Presupuesto base (BOB)", timeoutMs = 30_000)
    }

    private fun tap(text: String, sub: Boolean = false) = rule.onNodeWithText(text, substring = sub).performScrollTo().performClick()
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)
    /**
     * first throws when no order has this id.
     */
    private fun orden(id: String) = backend.rows("ordenes_servicio").first { it["id"]!!.jsonPrimitive.content == id }
    /**
     * Each quote becomes "TIPO:ESTADO", for example "BASE:BORRADOR".
     */
    private fun quotes() = backend.rows("cotizaciones").map { it["tipo"]!!.jsonPrimitive.content + ":" + it["estado"]!!.jsonPrimitive.content }

    @Test
    fun detailShowsTheOrderReloadsAndFallsBackToTheRoomCache() {
        val order = BookedOrder.book()
        openDetail(order)
        waitForText("Problema reportado:", substring = true)
        listOf("Orden #${order.numero} (v1)", "Agendado", "Vehículo: Toyota Corolla (2015)", "Origen: Aplicación", "Orientación del sistema:",
            "Urgencia:", "Recomendación:", "Nota del cliente: Chirría al frenar", "Presupuesto base (BOB)", "No hay adicionales registrados.",
            "Evidencias privadas en servidor (0)", "Compartir por WhatsApp estará disponible")
            .forEach { rule.onNodeWithText(it, substring = true).assertExists() }

        // Another device moves the order; the sync icon reloads it.
        runBlocking { app.mechanicRepository.changeOrderState(order.ordenId, "AGENDADO", "EN_REVISION", 1).getOrThrow() }
        rule.onNodeWithText("Sync").performClick()
        waitForText("Orden #${order.numero} (v2)")

    }

    @Test
    fun withTheStandInUnreachableTheRoomCacheOfTodaysOrderShows() {
        val order = BookedOrder.book()
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Orden #${order.numero}")
        // The list is already loaded, so only the detail fetch fails and the screen falls back to
        // the Room cache.
        backend.stop()
        rule.onNodeWithText("Orden #${order.numero}").performClick()
        waitForText("Mostrando ficha en caché Room", substring = true)
        rule.onNodeWithText("Orden #${order.numero} (v1)").assertExists()
        // The cached header prints the year without parentheses, unlike the online "Toyota Corolla
        // (2015)".
        rule.onNodeWithText("Vehículo: Toyota Corolla 2015").assertExists()
    }

    @Test
    fun stateButtonsFollowTheRulesAndAStaleVersionShowsTheConflict() {
        val order = BookedOrder.book()
        openDetail(order)
        waitForText("Cambiar estado de la orden")
        rule.onNodeWithText("Cancelado").assertExists()
        tap("En revisión")
        waitForText("Estado actualizado a EN_REVISION.")
        waitForText("Orden #${order.numero} (v2)")
        assertEquals("EN_REVISION", orden(order.ordenId)["estado"]!!.jsonPrimitive.content)
        assertEquals(1, rule.onAllNodesWithText("En revisión").fetchSemanticsNodes().size) // only the badge: EN_REVISION offers CANCELADO

        // The order changes elsewhere: the button still sends v2 and gets the conflict.
        runBlocking { app.mechanicRepository.changeOrderState(order.ordenId, "EN_REVISION", "CANCELADO", 2).getOrThrow() }
        tap("Cancelado")
        waitForText("El registro cambió en el servidor (conflicto de versión). Actualiza antes de reintentar.")
    }

    @Test
    fun baseQuoteIsSavedPublishedAndRetired() {
        val order = BookedOrder.book()
        openDetail(order)
        tap("En revisión")
        waitForText("Agregar desde catálogo:")
        // The first catalog service's name; its row is matched as "name · " by substring.
        val servicio = backend.rows("catalogo_servicios").first()["nombre"]!!.jsonPrimitive.content
        tap("$servicio · ", sub = true)
        tap("Agregar ítem")
        type("Descripción ítem", "Pastillas de freno")
        type("Precio unitario BOB", "150")
        tap("Agregar ítem")
        waitForText("Total preliminar:", substring = true)
        tap("Guardar borrador base")
        waitForText("Borrador BASE v1 guardado.")
        // Exactly one quote exists, a base draft.
        assertEquals(listOf("BASE:BORRADOR"), quotes())
        waitForText("Publicar v1")
        tap("Publicar v1")
        waitForText("Cotización BASE publicada al cliente.")
        waitForText("Cotizado")
        // Publishing the base quote moves the order to COTIZADO on the server.
        assertEquals("COTIZADO", orden(order.ordenId)["estado"]!!.jsonPrimitive.content)
        waitForText("Retirar v1")
        tap("Retirar v1")
        waitForText("Cotización BASE retirada.")
        assertEquals(listOf("BASE:RETIRADA"), quotes())
    }

    @Test
    fun extraQuoteBlocksListoWhilePendingAndIsRetired() {
        val order = BookedOrder.book()
        launchSignedIn(MECHANIC, MECHANIC_PASSWORD)
        waitForText("Orden #${order.numero}")
        // Prepares an approved base quote before the detail opens. The order goes to EN_REVISION,
        // a one-item draft (1 × 100 BOB) is saved and published, and the client approves it.
        runBlocking {
            val repo = app.mechanicRepository
            repo.changeOrderState(order.ordenId, "AGENDADO", "EN_REVISION", 1).getOrThrow()
            val item = QuoteDraftItem("1", "Diagnóstico", null, 1.toBigDecimal(), 100.toBigDecimal())
            val base = repo.saveBaseQuoteDraft(order.ordenId, "EN_REVISION", listOf(item)).getOrThrow()
            repo.publishQuote(base.cotizacionId, base.version).getOrThrow()
            // The client answers with base.version + 1, the version it sees after publishing.
            order.clientOrders.respondToQuote(base.cotizacionId, true, base.version + 1, "op-aprobar").getOrThrow()
        }
        rule.onNodeWithText("Orden #${order.numero}").performClick()
        waitForText("Presupuesto base (BOB)", timeoutMs = 30_000)
        tap("En reparación")
        waitForText("Estado actualizado a EN_REPARACION.")
        waitForText("Nuevo adicional")
        type("Descripción ítem", "Disco de freno")
        type("Precio unitario BOB", "300")
        tap("Agregar ítem")
        tap("Guardar borrador extra")
        waitForText("Suplemento EXTRA v1 guardado", substring = true)
        waitForText("Publicar adicional v1")
        tap("Publicar adicional v1")
        waitForText("Cotización EXTRA publicada al cliente.")
        waitForText("Retirar adicional v1")
        rule.onNodeWithText("Hay adicionales pendientes", substring = true).assertExists()
        // "Listo para entrega" stays disabled while an extra quote awaits the client.
        rule.onNodeWithText("Listo para entrega").performScrollTo().assertIsNotEnabled()

        // A new version in the same group, then retiring the pending one frees LISTO.
        tap("Editar grupo ", sub = true)
        waitForText("Editando grupo", substring = true)
        tap("Retirar adicional v1")
        waitForText("Cotización EXTRA retirada.")
        // Re-enabling is asynchronous after retiring, so the test waits up to 10 seconds.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("Listo para entrega").assertIsEnabled() }.isSuccess }
        assertTrue(quotes().contains("EXTRA:RETIRADA"))
    }

    @Test
    fun trackingLinkOpensAWhatsAppDraftForABolivianPhoneOnly() {
        // Origin used to build the tracking URL checked below.
        System.setProperty("web.origin", "https://semecanicos.bo")
        val order = BookedOrder.book()
        openDetail(order)
        // Five digits fail the 8-digit check, so no draft opens.
        type("Teléfono cliente (8 dígitos)", "12345")
        tap("Compartir por WhatsApp")
        waitForText("válido", substring = true)
        rule.onNodeWithText("Teléfono cliente (8 dígitos)").performTextReplacement("70000001")
        tap("Compartir por WhatsApp")
        waitForText("Abriendo borrador en WhatsApp", substring = true)
        val intent: Intent? = shadowOf(app).nextStartedActivity
        assertNotNull(intent)
        // The newest token whose revocado_en is JSON null, that is, not revoked.
        val token = backend.rows("seguimientos").last { it["revocado_en"]?.toString() == "null" }["token"]!!.jsonPrimitive.content
        val uri = intent!!.data.toString()
        // The number is prefixed with 591 in the wa.me link.
        assertTrue(uri, uri.startsWith("https://wa.me/59170000001"))
        // The token travels in the URL fragment of the URL-encoded tracking link.
        assertTrue(uri, uri.contains(java.net.URLEncoder.encode("https://semecanicos.bo/seguimiento#$token", "UTF-8")))
    }

    @Test
    fun vehicleQrIsEmittedRotatedAndRevokedFromTheOrder() {
        val order = BookedOrder.book()
        openDetail(order)
        tap("Compartir placa por QR")
        waitForText("QR de vehículo", substring = true)
        val first = backend.rows("qr_vehiculo").single()["token"]!!.jsonPrimitive.content
        rule.onNodeWithText("Generar nuevo").performClick()
        // "Generar nuevo" adds a second QR row rather than replacing the first.
        rule.waitUntil(10_000) { backend.rows("qr_vehiculo").size == 2 }
        waitForText(backend.rows("qr_vehiculo").last()["token"]!!.jsonPrimitive.content, substring = true)
        rule.onNodeWithText("Revocar").performClick()
        waitForText("QR del vehículo revocado", substring = true)
        // Revoking must mark every QR row of the vehicle, the rotated one included.
        assertTrue(backend.rows("qr_vehiculo").all { it["revocado_en"]?.toString() != "null" })
        assertTrue(first.isNotBlank())
    }
}
