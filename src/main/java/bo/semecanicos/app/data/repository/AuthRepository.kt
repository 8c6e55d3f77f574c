/*
 * Wraps an optional Supabase client for email sign-in and sign-up, for reading and updating the
 * user's row in the "perfiles" table, and for logging out. Each remote call first checks that the
 * client exists and turns any thrown error into a failed Result carrying a message from
 * SafeHttpErrorMapper. signIn ends by calling fetchCurrentPerfil, so a login only succeeds once
 * the profile row can be read. logout reads the local pending counts first and refuses when
 * OfflineQueueRules asks for a warning, unless told to discard. Otherwise it clears push
 * registration, sync jobs, local data, photos and cache before ending the session.
 */
package bo.semecanicos.app.data.repository

import android.content.Context
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.security.SecureSessionManager
import bo.semecanicos.app.core.util.PhotoProcessor
import bo.semecanicos.app.data.local.dao.MechanicLocalDao
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.data.remote.PerfilUpdateDto
import bo.semecanicos.app.data.remote.SupabaseProjections
import bo.semecanicos.app.data.sync.OfflineQueueRules
import bo.semecanicos.app.data.sync.SyncScheduler
import bo.semecanicos.app.push.PushRegistrationManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.auth.status.SessionStatus
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Repositorio de autenticación y perfil.
 */
class AuthRepository(
    private val context: Context,
    private val client: SupabaseClient?,
    private val sessionManager: SecureSessionManager,
    private val localDao: MechanicLocalDao,
    private val pushManager: PushRegistrationManager
) {
    /**
     * When client is null the flow is empty, so collectors never receive a status.
     */
    val sessionStatus: Flow<SessionStatus>
        get() = client?.auth?.sessionStatus ?: emptyFlow()

    fun currentUserId(): String? = client?.auth?.currentUserOrNull()?.id
    /**
     * Falls back to the user stored by sessionManager when the live client has no current user,
     * for example when client is null.
     */
    suspend fun resolveAuthenticatedUserId(): String? {
        return currentUserId() ?: sessionManager.loadSession()?.user?.id
    }
    fun currentUserEmail(): String? = client?.auth?.currentUserOrNull()?.email

    suspend fun signIn(email: String, password: String): Result<PerfilDto> {
        val activeClient = client ?: return Result.failure(IllegalStateException("Supabase no está configurado en local.properties o variables de entorno."))
        return runCatching {
            // Read before signing in so a change of account can be detected; if nobody was signed
            // in this is null and no orders are deleted.
            val previousUserId = activeClient.auth.currentUserOrNull()?.id
            activeClient.auth.signInWith(Email) {
                this.email = email.trim()
                this.password = password
            }
            val newUserId = activeClient.auth.currentUserOrNull()?.id
            // Only a change between two known ids wipes the local daily orders, for example "a"
            // then "b". A first login or the same user again keeps them.
            if (previousUserId != null && newUserId != null && previousUserId != newUserId) {
                localDao.deleteAllDailyOrders()
            }
            fetchCurrentPerfil().getOrThrow()
        }.recoverCatching { throwable ->
            throw IllegalStateException(
                SafeHttpErrorMapper.toSafeMessage(throwable, "No se pudo iniciar sesión.")
            )
        }
    }

    suspend fun signUp(email: String, password: String): Result<String> {
        val activeClient = client ?: return Result.failure(IllegalStateException("Supabase no está configurado en local.properties o variables de entorno."))
        return runCatching {
            activeClient.auth.signUpWith(Email) {
                this.email = email.trim()
                this.password = password
            }
            // No session after sign-up means the account still awaits email confirmation, so the
            // caller gets the second message and is not logged in.
            if (activeClient.auth.currentSessionOrNull() != null) {
                "Cuenta creada e iniciada."
            } else {
                "Registro enviado. Revisa tu correo para confirmar la verificación antes de iniciar sesión."
            }
        }.recoverCatching { throwable ->
            throw IllegalStateException(
                SafeHttpErrorMapper.toSafeMessage(throwable, "No se pudo registrar la cuenta.")
            )
        }
    }

    suspend fun fetchCurrentPerfil(): Result<PerfilDto> {
        val activeClient = client ?: return Result.failure(IllegalStateException("Supabase no está configurado."))
        val uid = activeClient.auth.currentUserOrNull()?.id
        // Without a current user the method returns the "no active session" failure without a
        // network call.
        if (uid != null) {
            return runCatching {
                activeClient.postgrest.from("perfiles")
                    .select(columns = SupabaseProjections.PERFIL) {
                        filter {
                            eq("id", uid)
                        }
                    }
                    .decodeList<PerfilDto>().firstOrNull()
                    ?: error("Tu usuario aún no tiene fila en perfiles. Contacta soporte o verifica tu registro.")
            }.recoverCatching { throwable ->
                throw IllegalStateException(SafeHttpErrorMapper.toSafeMessage(throwable, "No se pudo leer el perfil."))
            }
        }
        return Result.failure(IllegalStateException("No hay sesión activa."))
    }

    suspend fun updatePerfil(nombre: String, rawPhone: String): Result<PerfilDto> {
        val activeClient = client ?: return Result.failure(IllegalStateException("Supabase no está configurado."))
        val uid = activeClient.auth.currentUserOrNull()?.id ?: return Result.failure(IllegalStateException("No hay sesión activa."))
        val cleanName = nombre.trim()
        // The trimmed name must have 1 to 100 characters, so "   " trims to empty and fails.
        if (cleanName.isEmpty() || cleanName.length > 100) return Result.failure(IllegalArgumentException("El nombre es obligatorio (máx. 100 caracteres)."))
        // An invalid phone returns the formatter's own failure as is, without passing it through
        // SafeHttpErrorMapper.
        val normalizedPhone = BoliviaFormatters.normalizeBolivianPhone(rawPhone).getOrElse {
            return Result.failure(it)
        }
        return runCatching {
            activeClient.postgrest.from("perfiles")
                .update(PerfilUpdateDto(cleanName, normalizedPhone)) {
                    // Asking for the updated row back gives the caller the stored profile. first()
                    // throws if the filter matched no row, and that becomes a mapped failure.
                    select(columns = SupabaseProjections.PERFIL)
                    filter { eq("id", uid) }
                }
                .decodeList<PerfilDto>().first()
        }.recoverCatching { throwable ->
            throw IllegalStateException(SafeHttpErrorMapper.toSafeMessage(throwable, "No se pudo actualizar el perfil."))
        }
    }

    suspend fun getPendingCounts(): Pair<Int, Int> {
        val pendingOps = localDao.countUnsyncedOps()
        val pendingPhotos = localDao.countUnsyncedPhotos()
        return pendingOps to pendingPhotos
    }

    suspend fun logout(discardPending: Boolean): Result<Unit> {
        val (pendingOps, pendingPhotos) = getPendingCounts()
        // With discardPending true the check is skipped, and pending operations and photos are
        // deleted with the rest of the local data.
        if (!discardPending && OfflineQueueRules.requiresLogoutWarning(pendingOps, pendingPhotos)) {
            return Result.failure(PendingLocalChangesException(pendingOps, pendingPhotos))
        }

        return runCatching {
            // If any cleanup step here throws, mapCatching is skipped, so sign-out and session
            // deletion don't run and the failure is returned.
            pushManager.unregisterBestEffort(client)
            SyncScheduler.cancelAll(context)
            localDao.clearAllLocalData()
            PhotoProcessor.deleteAllPendingPhotos(context)
            clearSafeCacheDir()
        }.mapCatching {
            // Un fallo al cerrar sesión en el servidor no impide borrar la sesión local
            runCatching { client?.auth?.signOut() }
            // The stored session is deleted after the remote sign-out attempt, so
            // resolveAuthenticatedUserId can no longer fall back to it.
            sessionManager.deleteSession()
            Unit
        }
    }

    private fun clearSafeCacheDir() {
        runCatching {
            // Deletes every entry in the app cache directory; a null listing or any error is
            // ignored.
            context.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
        }
    }
}
