/*
 * Tests toSafeMessage, which turns exceptions or raw server text into user-facing Spanish
 * messages. Empty input falls back to a default or to the caller's text. Known error markers map
 * to fixed messages, checked by prefix, and the first matching rule wins. Any other server text
 * passes through, cut to its first line, with token-like values masked and its length capped.
 */
package bo.semecanicos.app.core.network

import bo.semecanicos.app.core.network.SafeHttpErrorMapper.toSafeMessage
import org.junit.Assert.*
import org.junit.Test

class SafeHttpErrorMapperTest {
    @Test
    fun emptyInputGivesFallback() {
        // The cast selects the Throwable overload. An exception without a message counts as empty,
        // just like blank text.
        assertEquals("Error de comunicación con el servidor.", toSafeMessage(null as Throwable?))
        assertEquals("fb", toSafeMessage(RuntimeException(), "fb"))
        assertEquals("fb", toSafeMessage("  ", "fb"))
    }

    @Test
    fun mapsKnownCodesFirstMatchWins() {
        // Order matters: a 403 carrying the permission code maps to No tienes, while a bare HTTP
        // 403 gets the generic access-denied text. Network failures and 5xx codes share the
        // service message.
        mapOf(
            "HTTP 403: 42501" to "No tienes", "error no_autorizado" to "No tienes", "Acceso denegado" to "No tienes",
            "HTTP 500 40001" to "El registro cambió", "23505 duplicate key" to "Operación duplicada",
            "P0002" to "El recurso", "orden no_encontrada" to "El recurso", "PGRST202 HTTP 404" to "La función",
            "HTTP 401" to "Tu sesión", "JWT expired" to "Tu sesión", "NO_AUTENTICADO" to "Tu sesión",
            "HTTP 403" to "Acceso denegado por", "HTTP 429" to "Demasiadas", "limite diario" to "Demasiadas",
            "HTTP 502" to "Servicio", "HTTP 503" to "Servicio", "HTTP 500" to "Servicio", "Request timeout" to "Servicio",
            "java.net.UnknownHostException" to "Servicio", "Failed to connect" to "Servicio",
        ).forEach { (raw, prefix) -> val m = toSafeMessage(RuntimeException(raw)); assertTrue("$raw -> $m", m.startsWith(prefix)) }
    }

    @Test
    fun serverMessagesAreSanitized() {
        // Forty-eight hex characters are masked as [token] while 47 are left as is, and a Bearer
        // value becomes [oculto]. Text over 220 characters is cut to 217 plus an ellipsis, for 220
        // in total.
        val hex48 = "ab".repeat(24)
        assertEquals("P0001: Orden entregada", toSafeMessage("P0001: Orden entregada\nCONTEXT: plpgsql"))
        assertEquals("22023 token [token] Bearer [oculto]", toSafeMessage("22023 token $hex48 Bearer eyJ.x-y"))
        assertEquals("ver ${hex48.dropLast(1)}", toSafeMessage("ver ${hex48.dropLast(1)}"))
        assertEquals("x".repeat(217) + "...", toSafeMessage("x".repeat(221)))
        assertEquals("x".repeat(220), toSafeMessage("x".repeat(220)))
    }
}
