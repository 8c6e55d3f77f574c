// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: /auth/v1 (sign-up, password and refresh-token grants, user, logout) and access-token checks (§1).
package bo.semecanicos.stubs

import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class AuthService(private val store: Store, private val ttlSeconds: Long) {
    class User(val id: String, val email: String, val password: String, val createdAt: String)
    private class Token(val uid: String, val sessionId: String, val exp: Long)

    private val users = LinkedHashMap<String, User>() // by lower-case email
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()
    private val secret = randomHex(32).toByteArray()

    class AuthError(val status: Int, val errorCode: String, val msg: String) : RuntimeException(msg)

    fun userByEmail(email: String) = users[email.trim().lowercase()]

    /** Creates an account plus its perfiles row; used by sign-up and by the seed. */
    fun createUser(email: String, password: String, id: String = uuid(), perfil: JsonObject = obj()): User {
        val key = email.trim().lowercase()
        if (users.containsKey(key)) throw AuthError(422, "user_already_exists", "User already registered")
        val u = User(id, key, password, nowIso())
        users[key] = u
        store.insert("perfiles", obj("id" to id, "rol" to "cliente").with(*perfil.map { it.key to it.value }.toTypedArray()))
        return u
    }

    fun signUp(body: JsonObject): JsonObject {
        val email = body.s("email").orEmpty().trim()
        val password = body.s("password").orEmpty()
        if (!email.contains("@")) throw AuthError(400, "validation_failed", "Unable to validate email address: invalid format")
        if (password.length < 6) throw AuthError(422, "weak_password", "Password should be at least 6 characters.")
        return session(createUser(email, password)) // confirmed at once: a session is returned
    }

    fun passwordGrant(body: JsonObject): JsonObject {
        val u = userByEmail(body.s("email").orEmpty())
        if (u == null || u.password != body.s("password")) throw AuthError(400, "invalid_credentials", "Invalid login credentials")
        return session(u)
    }

    fun refreshGrant(body: JsonObject): JsonObject {
        val old = refreshTokens[body.s("refresh_token").orEmpty()]
            ?: throw AuthError(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        val u = users.values.first { it.id == old.uid }
        return session(u, old.sessionId)
    }

    fun logout(bearer: String?) {
        val tok = bearer?.let { accessTokens[it] } ?: return
        refreshTokens.entries.removeIf { it.value.sessionId == tok.sessionId }
    }

    /** uid for a valid, unexpired access token; null for unknown or expired ones. */
    fun uidFor(token: String?): String? {
        val t = token?.let { accessTokens[it] } ?: return null
        return if (t.exp > Instant.now().epochSecond) t.uid else null
    }

    fun userJson(uid: String): JsonObject {
        val u = users.values.first { it.id == uid }
        return obj(
            "id" to u.id, "aud" to "authenticated", "role" to "authenticated", "email" to u.email,
            "email_confirmed_at" to u.createdAt, "phone" to "", "created_at" to u.createdAt, "updated_at" to u.createdAt,
            "app_metadata" to obj("provider" to "email", "providers" to listOf("email")), "user_metadata" to obj(),
        )
    }

    private fun session(u: User, sessionId: String = uuid()): JsonObject {
        val exp = Instant.now().epochSecond + ttlSeconds
        val access = jwt(u, exp, sessionId)
        val refresh = randomHex(24)
        accessTokens[access] = Token(u.id, sessionId, exp)
        refreshTokens[refresh] = Token(u.id, sessionId, Long.MAX_VALUE)
        return obj(
            "access_token" to access, "token_type" to "bearer", "expires_in" to ttlSeconds, "expires_at" to exp,
            "refresh_token" to refresh, "user" to userJson(u.id),
        )
    }

    /**
     * A real three-part HS256 JWT. Parts use the standard base64 alphabet without '=' (the JSON is padded
     * with spaces to a multiple of 3 bytes), so no '-' or '_' appears and plain base64 decoders read it.
     */
    private fun jwt(u: User, exp: Long, sessionId: String): String {
        fun b64(s: String): String {
            var text = s
            while (text.toByteArray().size % 3 != 0) text += " "
            return Base64.getEncoder().encodeToString(text.toByteArray())
        }
        val header = b64("""{"alg":"HS256","typ":"JWT"}""")
        val payload = b64(
            obj(
                "sub" to u.id, "email" to u.email, "role" to "authenticated", "aud" to "authenticated",
                "exp" to exp, "iat" to Instant.now().epochSecond, "session_id" to sessionId,
            ).toString(),
        )
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }
        val sig = Base64.getEncoder().withoutPadding().encodeToString(mac.doFinal("$header.$payload".toByteArray()))
        return "$header.$payload.$sig"
    }
}
