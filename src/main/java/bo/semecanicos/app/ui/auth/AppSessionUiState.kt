package bo.semecanicos.app.ui.auth

import bo.semecanicos.app.data.remote.PerfilDto

/**
 * isLoading starts true so the root shows a spinner until the stored session is resolved.
 * pendingChanges is non-null while the logout warning must be shown (count of unsynced items).
 */
data class AppSessionUiState(
    val isSupabaseConfigured: Boolean = false,
    val isLoading: Boolean = true,
    val isSubmitting: Boolean = false,
    val isSignUpMode: Boolean = false,
    val perfil: PerfilDto? = null,
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val pendingChanges: Int? = null
)
