package bo.semecanicos.app.core.security

import android.content.Context
import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

/**
 * Keeps the Supabase session in the app's private preferences, so it survives a restart.
 * loadSession returns null when nothing (or nothing readable) is stored.
 */
class SecureSessionManager(context: Context) : SessionManager {

    private val prefs = context.getSharedPreferences("secure_session", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun saveSession(session: UserSession) {
        prefs.edit().putString(KEY_SESSION, json.encodeToString(UserSession.serializer(), session)).commit()
    }

    override suspend fun loadSession(): UserSession? = prefs.getString(KEY_SESSION, null)?.let { stored ->
        runCatching { json.decodeFromString(UserSession.serializer(), stored) }.getOrNull()
    }

    override suspend fun deleteSession() {
        prefs.edit().remove(KEY_SESSION).commit()
    }

    private companion object {
        const val KEY_SESSION = "session"
    }
}
