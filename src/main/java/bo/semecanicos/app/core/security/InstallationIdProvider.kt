package bo.semecanicos.app.core.security

import android.content.Context
import java.util.UUID

/** One stable id per install, kept in the app's private preferences. */
class InstallationIdProvider(context: Context) {

    private val prefs = context.getSharedPreferences("installation", Context.MODE_PRIVATE)

    @Synchronized
    fun getOrCreateId(): String = prefs.getString(KEY_ID, null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).commit() }

    private companion object {
        const val KEY_ID = "installation_id"
    }
}
