/*
 * Parses the origin with java.net.URI, lowercases the scheme and host, and rejects anything with a
 * path, query or fragment. Release builds also require https and a host that is not local.
 */
package bo.semecanicos.app.core.config

import java.net.URI
import java.util.Locale

/** Checks the public web origin that tracking and QR links are built on. */
object WebOriginValidator {

    private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "0.0.0.0", "10.0.2.2", "::1", "[::1]")

    /** Returns the origin as scheme://host[:port] with no trailing slash. */
    fun normalizeAndValidate(webOrigin: String, isReleaseBuild: Boolean): Result<String> {
        val invalid = IllegalArgumentException(
            "web.origin (o WEB_ORIGIN) debe ser una URL pública HTTPS (no localhost), por ejemplo https://semecanicos.bo",
        )
        val uri = runCatching { URI(webOrigin.trim().trimEnd('/')) }.getOrElse { return Result.failure(invalid) }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val host = uri.host?.lowercase(Locale.ROOT) ?: return Result.failure(invalid)
        if (scheme != "https" && scheme != "http") return Result.failure(invalid)
        if (!uri.rawPath.isNullOrEmpty() || uri.rawQuery != null || uri.rawFragment != null) {
            return Result.failure(invalid)
        }
        if (isReleaseBuild && (scheme != "https" || host in LOCAL_HOSTS || host.endsWith(".local") || host.endsWith(".localhost"))) {
            return Result.failure(invalid)
        }
        val port = if (uri.port == -1) "" else ":${uri.port}"
        return Result.success("$scheme://$host$port")
    }
}
