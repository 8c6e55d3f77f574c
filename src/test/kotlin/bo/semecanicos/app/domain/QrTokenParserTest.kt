/*
 * Checks that a 64-character hex vehicle token is found in plain text, in a URL fragment or in a
 * token query parameter, and that a share link built from a base URL parses back to the same
 * token.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.domain.QrTokenParser as P
import org.junit.Assert.*
import org.junit.Test

class QrTokenParserTest {
    private val t = "0123456789abcdef".repeat(4)

    @Test
    fun extractsTokenFromAcceptedForms() {
        // Uppercase hex comes back lowercased, and spaces around the token or words after it are
        // ignored.
        listOf("  ${t.uppercase()}  ", "https://semecanicos.bo/v#${t.uppercase()}", "https://x.bo/abrir?token=$t&src=qr", "#$t extra", "https://x.bo/v#  $t")
            .forEach { assertEquals(it, t, P.extractToken(it)) }
    }

    @Test
    fun rejectsMalformedInput() {
        // A token one character short or long, a non-hex character, a token in the path instead of
        // the fragment, and an empty fragment all give null.
        listOf("", "  ", t.dropLast(1), t + "0", "https://x.bo/v#${t}0", "https://x.bo/v#${t.dropLast(1)}g", "https://x.bo/v/$t", "https://x.bo/#")
            .forEach { assertNull(it, P.extractToken(it)) }
    }

    @Test
    fun shareContentUsesRelativeUrlOrBuildsParsablePath() {
        // A relative URL from the server is joined to the base, while an absolute one is ignored
        // and a /v# link is built instead.
        assertEquals("https://semecanicos.bo/q/abc", P.buildQrShareContent("https://semecanicos.bo", "/q/abc", t))
        val built = P.buildQrShareContent("https://semecanicos.bo", "https://otro/x", t)
        assertEquals("https://semecanicos.bo/v#$t", built)
        assertEquals(t, P.extractToken(built))
        // With a null or blank base, the built link stays relative.
        assertEquals("/v#$t", P.buildQrShareContent(null, "", t))
        assertEquals("/v#$t", P.buildQrShareContent(" ", "", t))
    }
}
