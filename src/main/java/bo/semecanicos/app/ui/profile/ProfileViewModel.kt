/*
 * Exposes profile screen state as a StateFlow and runs profile loading, saving and push
 * registration in viewModelScope coroutines. refresh adds the repository's pending counts to the
 * fetched profile, then has the push manager reload its state, which is exposed separately as
 * pushStatus. Factory takes its dependencies from the application object.
 */
package bo.semecanicos.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.data.repository.AuthRepository
import bo.semecanicos.app.push.PushRegistrationManager
import bo.semecanicos.app.push.PushStatus
import io.github.jan.supabase.SupabaseClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val authRepository: AuthRepository,
    private val pushManager: PushRegistrationManager,
    private val supabaseClient: SupabaseClient?
) : ViewModel() {
    /**
     * The email is seeded at construction so it shows before refresh finishes; a missing email
     * becomes an empty string.
     */
    private val _state = MutableStateFlow(ProfileUiState(email = authRepository.currentUserEmail().orEmpty()))
    val state: StateFlow<ProfileUiState> = _state.asStateFlow()
    val pushStatus: StateFlow<PushStatus> = pushManager.status

    fun refresh() {
        viewModelScope.launch {
            // Counts are read before the fetch and summed in both branches, so the total updates
            // even if the profile fails to load, e.g. 2 operations and 3 evidencias show 5.
            val (pendingOps, pendingEvidencias) = authRepository.getPendingCounts()
            authRepository.fetchCurrentPerfil().onSuccess { perfil ->
                _state.update {
                    it.copy(
                        email = authRepository.currentUserEmail().orEmpty(),
                        perfil = perfil,
                        pendingCount = pendingOps + pendingEvidencias,
                        error = null
                    )
                }
            }.onFailure { e ->
                _state.update {
                    // On failure the earlier email and profile stay; only the count and error text
                    // change.
                    it.copy(
                        pendingCount = pendingOps + pendingEvidencias,
                        error = e.message ?: "No se pudo cargar el perfil."
                    )
                }
            }
            // Runs after the profile outcome is handled, whether it succeeded or failed.
            pushManager.refreshLocalState()
        }
    }

    fun saveProfile(nombre: String, telefono: String, onUpdated: (PerfilDto) -> Unit) {
        viewModelScope.launch {
            // Clears earlier feedback so an old message or error does not linger while saving.
            _state.update { it.copy(isSaving = true, error = null, message = null) }
            authRepository.updatePerfil(nombre, telefono)
                .onSuccess { perfil ->
                    _state.update { it.copy(isSaving = false, perfil = perfil, message = "Perfil actualizado correctamente.") }
                    // The callback runs only on success, after state already holds the new
                    // profile.
                    onUpdated(perfil)
                }
                .onFailure { e -> _state.update { it.copy(isSaving = false, error = e.message ?: "Error al guardar el perfil.") } }
        }
    }

    fun registerPushNow() {
        // The client may be null; the push manager decides what registration does then.
        viewModelScope.launch { pushManager.registerIfPossible(supabaseClient) }
    }

    fun isFirebaseConfigured(): Boolean = pushManager.isFirebaseAvailable()

    class Factory(private val app: SemecanicosApp) : ViewModelProvider.Factory {
        // Any requested class receives a ProfileViewModel, so this factory fits only that type.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(
            authRepository = app.authRepository,
            pushManager = app.pushRegistrationManager,
            supabaseClient = app.supabaseClient
        ) as T
    }
}
