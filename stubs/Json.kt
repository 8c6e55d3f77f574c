// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: small JSON helpers, error types, ids and clocks shared by the other files.
package bo.semecanicos.stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

internal val standInJson = Json { ignoreUnknownKeys = true; explicitNulls = true; encodeDefaults = true }

/** PostgREST/RPC error: rendered as {"code","message","details","hint"}; the code is repeated in hint. */
internal class PgError(val status: Int, val code: String, override val message: String) : RuntimeException(message)

/** Edge-function / storage error: rendered as the given one-line JSON body. */
internal class FnError(val status: Int, val body: JsonObject) : RuntimeException(body.toString())

internal fun pg(code: String, message: String): Nothing = throw PgError(
    when (code) {
        "42501" -> 403; "40001", "23505" -> 409; "P0002", "PGRST202", "PGRST205" -> 404
        "PGRST301" -> 401; else -> 400
    },
    code, message,
)

internal fun fnErr(status: Int, codigo: String, mensaje: String): Nothing =
    throw FnError(status, obj("codigo" to codigo, "mensaje" to mensaje))

internal fun pgBody(e: PgError) =
    obj("code" to e.code, "message" to e.message, "details" to null, "hint" to "SQLSTATE ${e.code}")

/** Converts plain Kotlin values to JSON. */
internal fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    else -> JsonPrimitive(v.toString())
}

internal fun obj(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap<String, JsonElement>().apply { p.forEach { put(it.first, j(it.second)) } })

internal fun JsonObject.with(vararg p: Pair<String, Any?>): JsonObject =
    JsonObject(LinkedHashMap(this).apply { p.forEach { put(it.first, j(it.second)) } })

internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
internal fun JsonObject.s(k: String): String? = this[k].str()
internal fun JsonObject.d(k: String): Double? = s(k)?.toDoubleOrNull()
internal fun JsonObject.i(k: String): Int? = d(k)?.toInt()
internal fun JsonObject.l(k: String): Long? = d(k)?.toLong()
internal fun JsonObject.b(k: String): Boolean? = s(k)?.toBooleanStrictOrNull()
internal fun JsonObject.o(k: String): JsonObject? = this[k] as? JsonObject
internal fun JsonObject.a(k: String): JsonArray? = this[k] as? JsonArray

/** Required RPC parameter: absent or blank → 22023. */
internal fun JsonObject.req(k: String): String = s(k)?.takeIf { it.isNotBlank() } ?: pg("22023", "Falta el parámetro $k.")
internal fun JsonObject.reqInt(k: String): Int = i(k) ?: pg("22023", "Falta el parámetro numérico $k.")

internal fun uuid(): String = UUID.randomUUID().toString()

private val random = SecureRandom()
internal fun randomHex(bytes: Int = 32): String =
    ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

internal fun sha256Hex(data: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

internal fun round2(v: Double): Double = Math.round(v * 100.0) / 100.0

private var lastInstant: Instant = Instant.EPOCH

/** Strictly increasing ISO instant ("...Z"), so that creado_en orders rows by creation. */
@Synchronized
internal fun nowIso(): String {
    var t = Instant.now()
    if (!t.isAfter(lastInstant)) t = lastInstant.plusNanos(1000)
    lastInstant = t
    return t.toString()
}
