/*
 * Builds wa.me chat links and public order-tracking URLs, returning each rejection as
 * Result.failure and stopping at the first failed check. buildPublicTrackingUrl produces a
 * tracking URL that the caller can pass to buildOrderTrackingUriString, which refuses local hosts
 * before putting that URL into the encoded chat text.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.core.config.WebOriginValidator
import bo.semecanicos.app.core.format.BoliviaFormatters
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object WhatsAppLinkBuilder {

    fun buildPublicTrackingUrl(
        webOrigin: String,
        trackingToken: String,
        isReleaseBuild: Boolean,
    ): Result<String> {
        // A rejected origin makes getOrElse return the validator's failure from this method, so
        // the token is never checked.
        val cleanOrigin = WebOriginValidator.normalizeAndValidate(
            webOrigin,
            isReleaseBuild,
        ).getOrElse { return Result.failure(it) }

        val cleanToken = trackingToken.trim()
        if (cleanToken.isEmpty()) {
            return Result.failure(IllegalArgumentException("Falta el token de seguimiento emitido por el servidor."))
        }

        // The token goes into the fragment, which browsers do not send in HTTP requests; a
        // normalized origin plus token "abc" yields origin + "/seguimiento#abc".
        return Result.success("$cleanOrigin/seguimiento#$cleanToken")
    }

    fun buildOrderTrackingUriString(
        rawPhone: String,
        orderNumero: Long,
        workshopName: String,
        trackingUrl: String,
    ): Result<String> {
        val normalizedPhone = BoliviaFormatters.normalizeBolivianPhone(rawPhone).getOrElse {
            return Result.failure(it)
        }

        val cleanTrackingUrl = trackingUrl.trim()
        if (cleanTrackingUrl.isBlank()) {
            return Result.failure(IllegalArgumentException("Falta el enlace de seguimiento emitido por el servidor."))
        }

        // Only links with a public host may be shared; unparsable URLs count as having no host.
        val parsedUri = runCatching { URI(cleanTrackingUrl) }.getOrNull()
        // Lowercasing makes "LOCALHOST" match the lowercase entries in FORBIDDEN_HOSTS.
        val host = parsedUri?.host?.lowercase(Locale.ROOT)
        // The suffix checks reject names such as "taller.local" or "app.localhost" that no set
        // entry matches.
        if (host == null || host in FORBIDDEN_HOSTS || host.endsWith(".local") || host.endsWith(".localhost")) {
            return Result.failure(
                IllegalArgumentException("No se permite enviar enlaces localhost o sin dominio público por WhatsApp."),
            )
        }

        // wa.me takes the number as digits only, so the leading plus from the normalized phone is
        // dropped.
        val waDigits = normalizedPhone.removePrefix("+")
        val cleanWorkshop = workshopName.trim().ifBlank { "S_E_MECANICOS" }

        val message =
            "Hola, te compartimos el seguimiento de la orden #$orderNumero en $cleanWorkshop: $cleanTrackingUrl"
        // URLEncoder encodes spaces as '+', which wa.me expects as %20.
        val encoded = URLEncoder.encode(message, StandardCharsets.UTF_8.name())
            .replace("+", "%20")

        return Result.success("https://wa.me/$waDigits?text=$encoded")
    }

    /**
     * Unlike the tracking variant, this link carries no URL, so only the phone can cause a
     * failure.
     */
    fun buildUrgentContactUriString(
        workshopPhone: String,
        workshopName: String,
    ): Result<String> {
        val phone = BoliviaFormatters.normalizeBolivianPhone(workshopPhone).getOrElse {
            return Result.failure(it)
        }

        val waDigits = phone.removePrefix("+")
        val cleanWorkshop = workshopName.trim().ifBlank { "S_E_MECANICOS" }

        val message =
            "Hola $cleanWorkshop, necesito asistencia urgente tras una alerta crítica en mi triaje."
        val encoded = URLEncoder.encode(message, StandardCharsets.UTF_8.name())
            .replace("+", "%20")

        return Result.success("https://wa.me/$waDigits?text=$encoded")
    }

    /**
     * IPv6 loopback is listed both bare and bracketed, so it matches whichever form the parsed
     * host takes.
     */
    private val FORBIDDEN_HOSTS = setOf(
        "localhost",
        "127.0.0.1",
        "0.0.0.0",
        "10.0.2.2",
        "::1",
        "[::1]",
    )
}
