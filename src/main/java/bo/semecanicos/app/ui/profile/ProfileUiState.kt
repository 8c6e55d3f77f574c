/*
 * Immutable snapshot of the profile screen, holding the email, loaded profile, pending item total
 * and status texts.
 */
package bo.semecanicos.app.ui.profile

import bo.semecanicos.app.data.remote.PerfilDto

data class ProfileUiState(
    val isSaving: Boolean = false,
    val email: String = "",
    val perfil: PerfilDto? = null,
    val pendingCount: Int = 0,
    val message: String? = null,
    val error: String? = null
)
