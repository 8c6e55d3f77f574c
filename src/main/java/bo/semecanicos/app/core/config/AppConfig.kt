package bo.semecanicos.app.core.config

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import java.util.Properties

/**
 * Settings the app reads at start. Each key is looked up as a JVM system property, then as an
 * environment variable, then in local.properties of the working directory.
 */
data class AppConfig(
    val supabaseUrl: String,
    val supabaseAnonKey: String,
    val webOrigin: String,
    val isReleaseBuild: Boolean,
    val backendExtrasEnabled: Boolean,
    val backendEvidenciasEnabled: Boolean,
    val backendOfflineSyncRpcEnabled: Boolean,
) {
    val isSupabaseConfigured: Boolean = supabaseUrl.isNotBlank() && supabaseAnonKey.isNotBlank()

    /** The normalised public origin, or null when web.origin is unset or not valid for this build. */
    val validatedWebOrigin: String? = webOrigin.takeIf { it.isNotBlank() }
        ?.let { WebOriginValidator.normalizeAndValidate(it, isReleaseBuild).getOrNull() }

    val isPublicTrackingLinkConfigured: Boolean = validatedWebOrigin != null

    companion object {
        fun load(context: Context): AppConfig {
            val localProperties = Properties().apply {
                File("local.properties").takeIf { it.isFile }?.reader()?.use { load(it) }
            }
            fun setting(vararg keys: String): String = keys.firstNotNullOfOrNull { key ->
                System.getProperty(key) ?: System.getenv(key) ?: localProperties.getProperty(key)
            }?.trim().orEmpty()
            fun flag(key: String): Boolean = setting(key).ifBlank { "true" }.toBoolean()
            return AppConfig(
                supabaseUrl = setting("SUPABASE_URL"),
                supabaseAnonKey = setting("SUPABASE_ANON_KEY"),
                webOrigin = setting("web.origin", "WEB_ORIGIN"),
                isReleaseBuild = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0,
                backendExtrasEnabled = flag("BACKEND_I5_EXTRAS_ENABLED"),
                backendEvidenciasEnabled = flag("BACKEND_I5_EVIDENCIAS_ENABLED"),
                backendOfflineSyncRpcEnabled = flag("BACKEND_I6_OFFLINE_SYNC_RPC_ENABLED"),
            )
        }
    }
}
