/*
 * Tests the wa.me links for sharing an order's tracking page and for urgent contact, and the
 * public tracking URL they share. The builders return Result and fail on a bad phone, a blank
 * token, or a local or malformed tracking URL.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.domain.WhatsAppLinkBuilder as W
import org.junit.Assert.*
import org.junit.Test
import java.net.URI
import java.net.URLDecoder

class WhatsAppLinkBuilderTest {
    /**
     * Decodes the message from the raw query so the tests compare readable text rather than its
     * encoding.
     */
    private fun text(uri: String) = URLDecoder.decode(URI(uri).rawQuery.removePrefix("text="), "UTF-8")

    @Test
    fun publicTrackingUrl() {
        // The base loses its trailing slash, the token loses its surrounding spaces, and the token
        // goes in the fragment of /seguimiento.
        assertEquals("https://semecanicos.bo/seguimiento#tok", W.buildPublicTrackingUrl("https://semecanicos.bo/", " tok ", true).getOrThrow())
        // A localhost base is refused.
        assertTrue(W.buildPublicTrackingUrl("http://localhost:3000", "tok", true).isFailure)
        assertTrue(W.buildPublicTrackingUrl("https://semecanicos.bo", "  ", true).isFailure)
    }

    @Test
    fun orderTrackingLinkEncodesMessageForWaMe() {
        val uri = W.buildOrderTrackingUriString("+591 712-34567", 42, " ", " https://semecanicos.bo/seguimiento#t ").getOrThrow()
        // Spaces, hyphens and the plus sign are dropped from the phone, leaving 59171234567, and
        // spaces in the text are encoded as %20, never as +.
        assertTrue(uri, uri.startsWith("https://wa.me/59171234567?text=") && uri.contains("%20") && !uri.contains("+"))
        // A blank workshop name falls back to S_E_MECANICOS, and the URL is trimmed before it is
        // placed in the message.
        assertEquals("Hola, te compartimos el seguimiento de la orden #42 en S_E_MECANICOS: https://semecanicos.bo/seguimiento#t", text(uri))
    }

    @Test
    fun orderTrackingLinkRejectsBadPhoneUrlOrHost() {
        // A three-digit phone is rejected.
        assertTrue(W.buildOrderTrackingUriString("123", 1, "T", "https://semecanicos.bo/s#t").isFailure)
        // Loopback, unspecified and emulator host addresses, .local and .localhost hosts, a
        // relative path and a URL with a space are all rejected.
        listOf(
            " ", "http://localhost:3000/s#t", "http://127.0.0.1/s", "http://0.0.0.0/s", "http://10.0.2.2/s", "http://[::1]/s",
            "https://taller.local/s", "https://app.localhost/s", "/seguimiento#t", "http://a b/s",
        ).forEach { assertTrue(it, W.buildOrderTrackingUriString("71234567", 1, "T", it).isFailure) }
    }

    @Test
    fun urgentContactLink() {
        val uri = W.buildUrgentContactUriString("65432100", "Taller Sur").getOrThrow()
        // An eight-digit number gets 591 put in front of it.
        assertTrue(uri.startsWith("https://wa.me/59165432100?text="))
        assertTrue(text(uri).startsWith("Hola Taller Sur, necesito asistencia urgente"))
        assertTrue(text(W.buildUrgentContactUriString("65432100", " ").getOrThrow()).startsWith("Hola S_E_MECANICOS,"))
        assertTrue(W.buildUrgentContactUriString("", "T").isFailure)
    }
}
