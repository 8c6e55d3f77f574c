/*
 * Tracks whether this device can get push notifications and registers or deactivates it with the
 * Supabase backend, publishing the outcome through a StateFlow of PushStatus. Registration checks
 * run in a fixed order: Firebase initialized, notification permission granted, a client with a
 * live session, then the FCM token is fetched and sent to the registrar_dispositivo RPC.
 * registerTokenWithBackend can also be called directly with a token obtained elsewhere.
 * Deactivation calls desactivar_dispositivo with the same installation id, then recomputes status
 * from local checks.
 */
package bo.semecanicos.app.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.core.security.InstallationIdProvider
import bo.semecanicos.app.data.remote.DesactivarDispositivoParams
import bo.semecanicos.app.data.remote.RegistrarDispositivoParams
import bo.semecanicos.app.data.remote.RegistrarDispositivoResponse
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.jsonObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class PushRegistrationManager(
    private val context: Context,
    private val installationIdProvider: InstallationIdProvider,
) {
    /**
     * Only this class writes the status. It starts Idle, and refreshLocalState only writes failure
     * states, so a Registered value survives a later refresh that finds nothing wrong.
     */
    private val _status = MutableStateFlow<PushStatus>(PushStatus.Idle)
    val status: StateFlow<PushStatus> = _status.asStateFlow()

    /**
     * Any exception from the Firebase lookup becomes false, so an app without Firebase setup
     * reports NotConfigured instead of crashing.
     */
    fun isFirebaseAvailable(): Boolean = runCatching {
        FirebaseApp.getApps(context).isNotEmpty()
    }.getOrDefault(false)

    fun hasNotificationPermission(): Boolean {
        // Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so it is treated as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Writes only when a check fails; when both checks pass, the current status is left as it is.
     */
    fun refreshLocalState() {
        if (!isFirebaseAvailable()) {
            _status.value = PushStatus.NotConfigured(
                "Los avisos en el teléfono aún no están disponibles en esta versión.",
            )
            return
        }
        if (!hasNotificationPermission()) {
            _status.value = PushStatus.PermissionMissing(
                "Permiso de notificaciones no concedido en Android.",
            )
        }
    }

    suspend fun registerIfPossible(client: SupabaseClient?) {
        if (!isFirebaseAvailable()) {
            _status.value = PushStatus.NotConfigured(
                "Los avisos en el teléfono aún no están disponibles en esta versión.",
            )
            return
        }

        if (!hasNotificationPermission()) {
            _status.value = PushStatus.PermissionMissing(
                "Concede el permiso de notificaciones para recibir avisos en segundo plano.",
            )
            return
        }

        // Without a client or a session this returns quietly and leaves the status unchanged.
        if (client == null || client.auth.currentSessionOrNull() == null) return

        val token = runCatching { fetchFcmToken() }
            .getOrElse { error ->
                _status.value = PushStatus.RegistrationFailed(
                    SafeHttpErrorMapper.toSafeMessage(error, "No se pudieron activar los avisos en este dispositivo."),
                )
                // This return sits in an inline lambda, so it leaves registerIfPossible itself and
                // the backend call is skipped.
                return
            }

        registerTokenWithBackend(client, token)
    }

    suspend fun registerTokenWithBackend(client: SupabaseClient?, token: String) {
        if (!isFirebaseAvailable()) {
            // Firebase is unavailable here, so refreshLocalState sets NotConfigured. The
            // permission check is not repeated on this path.
            refreshLocalState()
            return
        }
        if (client == null || client.auth.currentSessionOrNull() == null) return

        val installationId = installationIdProvider.getOrCreateId()
        val result = runCatching {
            val params = SupabaseClientProvider.getJson().encodeToJsonElement(
                RegistrarDispositivoParams.serializer(),
                RegistrarDispositivoParams(
                    installationId,
                    token,
                    "android",
                ),
            ).jsonObject
            // Encoding, network and decoding errors are all caught by runCatching and land in
            // result as a failure.
            val response = client.postgrest.rpc("registrar_dispositivo", params)
            SupabaseClientProvider.getJson().decodeFromString(
                RegistrarDispositivoResponse.serializer(),
                response.data,
            )
        }

        result.onSuccess { response ->
            _status.value = if (response.activo) {
                PushStatus.Registered("Avisos activados en este dispositivo.")
            } else {
                PushStatus.RegistrationFailed("No se pudieron activar los avisos en este dispositivo.")
            }
        }.onFailure { error ->
            _status.value = PushStatus.RegistrationFailed(
                SafeHttpErrorMapper.toSafeMessage(error, "No se pudo registrar el dispositivo push."),
            )
        }
    }

    suspend fun unregisterBestEffort(client: SupabaseClient?) {
        if (client == null || client.auth.currentSessionOrNull() == null) return
        val installationId = installationIdProvider.getOrCreateId()
        // Failures are ignored: deactivation on the backend is best effort.
        runCatching {
            val params = SupabaseClientProvider.getJson().encodeToJsonElement(
                DesactivarDispositivoParams.serializer(),
                DesactivarDispositivoParams(pInstalacionId = installationId),
            ).jsonObject
            client.postgrest.rpc("desactivar_dispositivo", params)
        }
        // This runs even when deactivation failed. Idle first, so an earlier Registered does not
        // outlive the deactivation, then the status reflects this device's local state.
        _status.value = PushStatus.Idle
        refreshLocalState()
    }

    /**
     * Turns the Firebase Task callbacks into a suspend call. The isActive checks stop a callback
     * from resuming a continuation that was already cancelled. Cancelling the coroutine does not
     * cancel the Task itself.
     */
    private suspend fun fetchFcmToken(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (continuation.isActive) continuation.resume(token)
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) continuation.resumeWithException(error)
            }
    }
}
