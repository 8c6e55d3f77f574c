/*
 * Tests WebOriginValidator.normalizeAndValidate, which returns a Result. Input is trimmed,
 * lowercased and stripped of trailing slashes down to scheme, host and port. Malformed origins
 * fail in any build, and the release flag adds the demand for public HTTPS hosts.
 */
package bo.semecanicos.app.core.config

import org.junit.Assert.*
import org.junit.Test

class WebOriginValidatorTest {
    /**
     * release defaults to true, so ok checks the strict mode unless told otherwise.
     */
    private fun ok(origin: String, release: Boolean = true) = WebOriginValidator.normalizeAndValidate(origin, release).getOrThrow()
    private fun fails(origin: String, release: Boolean) = assertTrue(origin, WebOriginValidator.normalizeAndValidate(origin, release).isFailure)

    @Test
    fun normalizesToSchemeHostPort() {
        assertEquals("https://semecanicos.bo", ok(" HTTPS://SeMecanicos.BO// "))
        assertEquals("https://semecanicos.bo:8443", ok("https://semecanicos.bo:8443/"))
    }

    @Test
    fun rejectsMalformedOriginsInAnyBuild() {
        // A missing scheme, a non-HTTP scheme, a path, a query, a fragment, a space or empty text
        // each fails even with release false.
        listOf("semecanicos.bo", "ftp://semecanicos.bo", "https://semecanicos.bo/app", "https://semecanicos.bo?x=1",
            "https://semecanicos.bo#x", "https://semecanicos .bo", "").forEach { fails(it, false) }
    }

    @Test
    fun releaseRequiresPublicHttpsWhileDebugAllowsLocal() {
        // In release, plain http, loopback, the unspecified address, private addresses and .local
        // or .localhost names all fail. Debug accepts http and local hosts and keeps the port.
        listOf("http://semecanicos.bo", "https://localhost", "https://127.0.0.1", "https://0.0.0.0", "https://10.0.2.2",
            "https://[::1]", "https://taller.local", "https://dev.localhost").forEach { fails(it, true) }
        assertEquals("http://10.0.2.2:54321", ok("http://10.0.2.2:54321", release = false))
        assertEquals("http://localhost", ok("http://localhost", release = false))
    }
}
