/*
 * Pulls a 64-character hex token out of scanned QR text by trying bare hex, then a marked token,
 * then the text after the last '#'. It also builds the text to share from a path and an optional
 * origin.
 */
package bo.semecanicos.app.domain

object QrTokenParser {
    private val HEX64_REGEX = Regex("^[a-f0-9]{64}$")
    private val FRAGMENT_OR_PATH_REGEX = Regex("(?:^|/v#|#|token=)([a-fA-F0-9]{64})(?:$|&|\\s)")

    fun extractToken(rawInput: String): String? {
        val trimmed = rawInput.trim()
        if (trimmed.isEmpty()) return null

        val normalized = trimmed.lowercase()
        if (HEX64_REGEX.matches(normalized)) {
            return normalized
        }

        // Searches the text in its original case. The token must start the text or follow '/v#',
        // '#' or 'token=', and must end the text or be followed by '&' or whitespace.
        val match = FRAGMENT_OR_PATH_REGEX.find(trimmed)
        if (match != null) {
            return match.groupValues[1].lowercase()
        }

        val hashIdx = trimmed.lastIndexOf('#')
        if (hashIdx >= 0 && hashIdx < trimmed.lastIndex) {
            val candidate = trimmed.substring(hashIdx + 1).trim().lowercase()
            if (HEX64_REGEX.matches(candidate)) {
                return candidate
            }
        }

        return null
    }

    fun buildQrShareContent(validatedWebOrigin: String?, urlQr: String, qrToken: String): String {
        // A urlQr that does not start with '/' is replaced by '/v#' plus the token.
        val path = if (urlQr.startsWith("/")) urlQr else "/v#$qrToken"
        return if (validatedWebOrigin.isNullOrBlank()) path else "$validatedWebOrigin$path"
    }
}
