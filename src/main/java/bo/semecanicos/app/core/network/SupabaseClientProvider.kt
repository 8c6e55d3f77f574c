/*
 * Builds the Supabase client with Auth, Postgrest, Functions, Storage and Realtime installed, or
 * returns null when the configuration is incomplete, so callers must handle the missing client.
 * One lenient Json instance serves as the client's serializer and is also exposed through getJson,
 * so other decoding uses the same rules.
 */
package bo.semecanicos.app.core.network

import android.content.Context
import bo.semecanicos.app.core.config.AppConfig
import bo.semecanicos.app.core.security.SecureSessionManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.createSupabaseClient
import io.github.jan.supabase.functions.Functions
import io.github.jan.supabase.postgrest.Postgrest
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.serializer.KotlinXSerializer
import io.github.jan.supabase.storage.Storage
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.serialization.json.Json

/**
 * Crea el cliente Supabase (Auth, Postgrest, Functions, Storage, Realtime).
 * Solo se crea si [AppConfig.isSupabaseConfigured] es true.
 */
object SupabaseClientProvider {

    /**
     * Unknown keys are ignored. With explicitNulls off, null properties are left out when encoding
     * and missing nullable ones decode as null. coerceInputValues replaces nulls or unknown enum
     * values with the property's default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
        coerceInputValues = true
    }

    fun getJson(): Json = json

    fun create(
        context: Context,
        config: AppConfig,
        sessionManager: SecureSessionManager,
    ): SupabaseClient? {
        if (!config.isSupabaseConfigured) return null

        return createSupabaseClient(
            supabaseUrl = config.supabaseUrl,
            supabaseKey = config.supabaseAnonKey,
        ) {
            httpEngine = OkHttp.create()
            defaultSerializer = KotlinXSerializer(json)
            // Auth gets the app's own session manager, so sessions are stored through it and not
            // through the library's default storage.
            install(Auth) {
                this.sessionManager = sessionManager
            }
            install(Postgrest)
            install(Functions)
            install(Storage)
            install(Realtime)
        }
    }
}
