/*
 * Turns a server error, or its message, into a Spanish message for the user by searching the
 * uppercased text for Postgres codes, PostgREST codes, HTTP status numbers and keywords. The first
 * match in a fixed order wins. All checks are plain substring tests, so the order decides the
 * result when several codes appear: text with both 42501 and 401 maps to the authorization
 * message. Unrecognised text, and P0001 or 22023 messages, go through sanitizeMessage. It masks
 * Bearer credentials and long hex runs and returns one bounded line.
 */
package bo.semecanicos.app.core.network

import java.util.Locale

/**
 * Traduce errores HTTP / Postgrest a mensajes seguros para UI
 * (oculta tokens Bearer y tokens hexadecimales largos).
 */
object SafeHttpErrorMapper {

    /**
     * Any run of 48 or more hex characters, in either case, is masked as a token.
     */
    private val TOKEN_HEX_REGEX = Regex("""[a-f0-9]{48,}""", RegexOption.IGNORE_CASE)
    private val BEARER_REGEX = Regex("""Bearer\s+\S+""", RegexOption.IGNORE_CASE)

    /**
     * A null error, or one without a message, becomes an empty string and so returns the fallback.
     */
    fun toSafeMessage(error: Throwable?, fallback: String = "Error de comunicación con el servidor."): String =
        toSafeMessage(error?.message?.trim().orEmpty(), fallback)

    fun toSafeMessage(rawMessage: String?, fallback: String = "Error de comunicación con el servidor."): String {
        val raw = rawMessage?.trim().orEmpty()
        if (raw.isEmpty()) return fallback

        // Locale.ROOT keeps the uppercasing independent of the device locale.
        val upper = raw.uppercase(Locale.ROOT)
        return when {
            upper.contains("42501") || upper.contains("NO_AUTORIZADO") ||
                upper.contains("ACCESO DENEGADO") ->
                "No tienes autorización para realizar esta operación con la cuenta actual."
            upper.contains("40001") ->
                "El registro cambió en el servidor (conflicto de versión). Actualiza antes de reintentar."
            upper.contains("23505") ->
                "Operación duplicada o conflicto de idempotencia."
            upper.contains("P0002") || upper.contains("NO_ENCONTRAD") ->
                "El recurso solicitado no existe o no está disponible."
            // P0001 is the Postgres code for a raised exception, so its own text is shown, but
            // sanitised.
            upper.contains("P0001") ->
                sanitizeMessage(raw, fallback)
            upper.contains("22023") ->
                sanitizeMessage(raw, "Datos inválidos o fuera de rango permitido.")
            upper.contains("PGRST202") ->
                "La función requerida no está disponible en el servidor."
            upper.contains("401") || upper.contains("JWT") || upper.contains("NO_AUTENTICADO") ->
                "Tu sesión expiró o no es válida. Vuelve a iniciar sesión."
            upper.contains("403") ->
                "Acceso denegado por las reglas de seguridad del servidor."
            upper.contains("429") || upper.contains("LIMITE") ->
                "Demasiadas solicitudes. Espera un momento antes de volver a intentar."
            upper.contains("503") || upper.contains("502") || upper.contains("500") ||
                upper.contains("TIMEOUT") || upper.contains("UNKNOWNHOST") ||
                upper.contains("CONNECT") ->
                "Servicio temporalmente no disponible o sin conexión."
            else -> sanitizeMessage(raw, fallback)
        }
    }

    private fun sanitizeMessage(raw: String, fallback: String): String {
        val withoutBearer = BEARER_REGEX.replace(raw, "Bearer [oculto]")
        val withoutTokens = TOKEN_HEX_REGEX.replace(withoutBearer, "[token]")
        // Only the first line is kept, which drops any detail that follows a newline.
        val firstLine = withoutTokens.lineSequence().firstOrNull()?.trim().orEmpty()
        if (firstLine.isEmpty()) return fallback
        // Lines longer than 220 characters are cut to 217 plus "...", so the result is at most 220
        // characters.
        return if (firstLine.length > 220) firstLine.take(217) + "..." else firstLine
    }
}
