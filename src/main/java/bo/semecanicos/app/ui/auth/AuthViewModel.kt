/*
 * Holds the sign-in screen's session state for the app as one immutable AppSessionUiState. It
 * exposes that state as a read-only StateFlow and changes it only through copy-based updates. When
 * Supabase is configured, a collector on the repository's session status drives loading, profile
 * fetch and push registration. The public methods for email sign-in or sign-up, logout, mode
 * toggling and message clearing each run their repository calls in viewModelScope. Each of those
 * methods folds the Result back into the same state, so the UI reads one stream and never calls
 * the repository itself.
 */
package bo.semecanicos.app.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.config.AppConfig
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.data.repository.AuthRepository
import bo.semecanicos.app.data.repository.PendingLocalChangesException
import bo.semecanicos.app.push.PushRegistrationManager
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.status.SessionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Supabase client is nullable and is only passed on to the push manager; this class never
 * calls it directly.
 */
class AuthViewModel(
    private val appConfig: AppConfig,
    private val supabaseClient: SupabaseClient?,
    private val authRepository: AuthRepository,
    private val pushManager: PushRegistrationManager
) : ViewModel() {

    /**
     * isSupabaseConfigured is fixed here at construction time and is never changed afterwards.
     */
    private val _state = MutableStateFlow(
        AppSessionUiState(isSupabaseConfigured = appConfig.isSupabaseConfigured)
    )

    val state: StateFlow<AppSessionUiState> = _state.asStateFlow()

    init {
        if (!appConfig.isSupabaseConfigured) {
            // Sin Supabase configurado no se observa la sesión, así que nadie
            // más apaga `isLoading`; lo hacemos aquí.
            _state.update { it.copy(isLoading = false) }
        } else {
            observeSession()
        }
    }

    private fun observeSession() {
        viewModelScope.launch {
            // Each Authenticated emission starts a separate profile fetch, so repeated emissions
            // fetch the profile again rather than reusing the loaded one.
            authRepository.sessionStatus.collect { status ->
                when (status) {
                    is SessionStatus.Initializing -> {
                        _state.update { it.copy(isLoading = true) }
                    }

                    is SessionStatus.Authenticated -> {
                        loadPerfilAndRegisterPush()
                    }

                    is SessionStatus.NotAuthenticated -> {
                        // Losing the session drops the profile and any in-flight submit flag, but
                        // it keeps errorMessage and successMessage so that a logout notice can
                        // still show.
                        _state.update {
                            it.copy(
                                isLoading = false,
                                isSubmitting = false,
                                perfil = null
                            )
                        }
                    }

                    else -> {
                        // Any other status, such as a refresh failure, only ends the loading
                        // spinner and leaves the current profile in place.
                        _state.update {
                            it.copy(isLoading = false)
                        }
                    }
                }
            }
        }
    }

    /**
     * This method is public, so the UI can retry after a failure; it also runs from the session
     * collector.
     */
    fun loadPerfilAndRegisterPush() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, errorMessage = null) }

            authRepository
                .fetchCurrentPerfil()
                .onSuccess { perfil ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            isSubmitting = false,
                            perfil = perfil,
                            errorMessage = null
                        )
                    }

                    // Push registration happens only after a successful profile read, never on
                    // failure.
                    pushManager.registerIfPossible(supabaseClient)
                }
                .onFailure { throwable ->
                    _state.update {
                        // On failure the previous profile is kept and only the error is shown.
                        it.copy(
                            isLoading = false,
                            isSubmitting = false,
                            errorMessage = throwable.message ?: "No se pudo leer el perfil."
                        )
                    }
                }
        }
    }

    /**
     * Switching modes clears both messages, so text from the other form never lingers.
     */
    fun toggleMode() {
        _state.update {
            it.copy(
                isSignUpMode = !it.isSignUpMode,
                successMessage = null,
                errorMessage = null
            )
        }
    }

    /**
     * The checks run in this order: configuration, then email, then password; the first one that
     * fails sets errorMessage and returns without any network call.
     */
    fun submitEmailAuth(email: String, password: String) {
        if (!appConfig.isSupabaseConfigured) {
            _state.update {
                it.copy(
                    errorMessage = "Falta configurar SUPABASE_URL y SUPABASE_ANON_KEY en local.properties."
                )
            }
            return
        }

        val cleanEmail = email.trim()

        if (cleanEmail.isBlank() || !cleanEmail.contains("@")) {
            _state.update {
                it.copy(errorMessage = "Ingresa un correo electrónico válido.")
            }
            return
        }

        // The password is not trimmed, so six spaces count as six characters and pass.
        if (password.length < 6) {
            _state.update {
                it.copy(errorMessage = "La contraseña debe tener al menos 6 caracteres.")
            }
            return
        }

        viewModelScope.launch {
            _state.update {
                it.copy(
                    isSubmitting = true,
                    errorMessage = null,
                    successMessage = null
                )
            }

            // The mode is read here, inside the coroutine, after isSubmitting has been set, rather
            // than from a value captured when the method was called.
            if (_state.value.isSignUpMode) {
                authRepository
                    .signUp(cleanEmail, password)
                    .onSuccess { message ->
                        _state.update {
                            // A successful sign-up switches the screen back to sign-in mode and
                            // shows the repository's message, but it sets no profile.
                            it.copy(
                                isSubmitting = false,
                                successMessage = message,
                                isSignUpMode = false
                            )
                        }
                    }
                    .onFailure { throwable ->
                        _state.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = throwable.message ?: "No se pudo registrar la cuenta."
                            )
                        }
                    }
            } else {
                authRepository
                    .signIn(cleanEmail, password)
                    .onSuccess { perfil ->
                        _state.update {
                            // A successful sign-in sets the profile straight from the returned
                            // value; errorMessage was already cleared when the submit started.
                            it.copy(
                                isSubmitting = false,
                                perfil = perfil,
                                successMessage = null
                            )
                        }
                    }
                    .onFailure { throwable ->
                        _state.update {
                            it.copy(
                                isSubmitting = false,
                                errorMessage = throwable.message ?: "No se pudo iniciar sesión."
                            )
                        }
                    }
            }
        }
    }

    /**
     * This replaces the profile only in memory; nothing is sent to the repository.
     */
    fun updatePerfilLocally(perfil: PerfilDto) {
        _state.update { it.copy(perfil = perfil) }
    }

    /**
     * With discardPending false, the repository may refuse to log out while local work is pending;
     * the flag is passed through unchanged.
     */
    fun requestLogout(discardPending: Boolean = false) {
        viewModelScope.launch {
            authRepository.logout(discardPending)
                .onSuccess {
                    _state.update {
                        it.copy(
                            perfil = null,
                            successMessage = "Sesión cerrada.",
                            errorMessage = null,
                            pendingChanges = null
                        )
                    }
                }
                .onFailure { throwable ->
                    if (throwable is PendingLocalChangesException) {
                        // A refusal caused by pending local changes sets no errorMessage; instead
                        // it fills pendingChanges from the exception's pendingOps and
                        // pendingPhotos, and the profile stays signed in.
                        _state.update {
                            it.copy(
                                pendingChanges = throwable.pendingOps + throwable.pendingPhotos
                            )
                        }
                    } else {
                        _state.update {
                            it.copy(errorMessage = throwable.message ?: "Error al cerrar sesión.")
                        }
                    }
                }
        }
    }

    fun dismissLogoutWarning() {
        // Clearing pendingChanges closes the warning without logging out.
        _state.update { it.copy(pendingChanges = null) }
    }

    fun clearMessages() {
        _state.update { it.copy(errorMessage = null, successMessage = null) }
    }

    class Factory(
        private val app: SemecanicosApp
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // modelClass is ignored and an AuthViewModel is always built from the app's shared
            // singletons, so this factory serves only requests for this class.
            return AuthViewModel(
                appConfig = app.appConfig,
                supabaseClient = app.supabaseClient,
                authRepository = app.authRepository,
                pushManager = app.pushRegistrationManager
            ) as T
        }
    }
}
