/*
 * Chooses the app's root screen from the session state held by AuthViewModel. It shows a spinner
 * while the session loads and the auth screen while there is no profile. Otherwise it shows the
 * mechanic or client home, depending on the profile's rol. Whenever the state reports pending
 * changes, a warning dialog is drawn over that home screen.
 */
package bo.semecanicos.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.sync.SyncScheduler
import bo.semecanicos.app.ui.auth.AuthScreen
import bo.semecanicos.app.ui.auth.AuthViewModel
import bo.semecanicos.app.ui.client.ClientHistoryViewModel
import bo.semecanicos.app.ui.client.ClientHomeScreen
import bo.semecanicos.app.ui.client.GarageViewModel
import bo.semecanicos.app.ui.client.TriageViewModel
import bo.semecanicos.app.ui.components.LogoutPendingWarningDialog
import bo.semecanicos.app.ui.mechanic.CatalogViewModel
import bo.semecanicos.app.ui.mechanic.MechanicHomeScreen
import bo.semecanicos.app.ui.mechanic.MechanicQueueViewModel
import bo.semecanicos.app.ui.mechanic.OrderDetailViewModel
import bo.semecanicos.app.ui.profile.ProfileViewModel

@Composable
fun SemecanicosRoot(app: SemecanicosApp) {
    // viewModel keeps one AuthViewModel per owner across recompositions, so the session state
    // survives redraws.
    val authViewModel: AuthViewModel = viewModel(factory = AuthViewModel.Factory(app))
    val sessionState by authViewModel.state.collectAsState()

    val context = LocalContext.current

    // The early return stops everything below from composing while loading, including the
    // pending-changes dialog.
    if (sessionState.isLoading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    val perfil = sessionState.perfil
    // A null perfil means no signed-in session. The auth callbacks only forward to the view model,
    // and the next state emission recomposes into a home screen.
    if (perfil == null) {
        AuthScreen(
            state = sessionState,
            onSubmit = { email, password -> authViewModel.submitEmailAuth(email, password) },
            onToggleMode = { authViewModel.toggleMode() },
            onClearMessages = { authViewModel.clearMessages() }
        )
        return
    }

    // This is created before the role split because both home screens take it.
    val profileViewModel: ProfileViewModel = viewModel(factory = ProfileViewModel.Factory(app))
    // This is an exact string match: every other rol value, including a different casing, falls
    // through to the client home.
    if (perfil.rol == "mecanico") {
        val queueVm: MechanicQueueViewModel = viewModel(factory = MechanicQueueViewModel.Factory(app))
        val detailVm: OrderDetailViewModel = viewModel(factory = OrderDetailViewModel.Factory(app))
        val catalogVm: CatalogViewModel = viewModel(factory = CatalogViewModel.Factory(app))
        MechanicHomeScreen(
            currentPerfil = perfil,
            queueViewModel = queueVm,
            orderDetailViewModel = detailVm,
            catalogViewModel = catalogVm,
            profileViewModel = profileViewModel,
            onPerfilUpdated = { newPerfil -> authViewModel.updatePerfilLocally(newPerfil) },
            onRequestLogout = { authViewModel.requestLogout(discardPending = false) }
        )
    } else {
        val garageVm: GarageViewModel = viewModel(factory = GarageViewModel.Factory(app))
        val triageVm: TriageViewModel = viewModel(factory = TriageViewModel.Factory(app))
        val historyVm: ClientHistoryViewModel = viewModel(factory = ClientHistoryViewModel.Factory(app))
        ClientHomeScreen(
            perfil = perfil,
            garageViewModel = garageVm,
            triageViewModel = triageVm,
            historyViewModel = historyVm,
            profileViewModel = profileViewModel,
            onPerfilUpdated = { newPerfil -> authViewModel.updatePerfilLocally(newPerfil) },
            onLogout = { authViewModel.requestLogout(discardPending = false) }
        )
    }

    // A non-null count (for example 3) shows the dialog with 3. Both home screens request logout
    // with discardPending = false; only this dialog passes true. Sync first closes the dialog
    // before scheduling an immediate sync.
    sessionState.pendingChanges?.let { pendingCount ->
        LogoutPendingWarningDialog(
            pendingCount = pendingCount,
            onDismiss = { authViewModel.dismissLogoutWarning() },
            onSyncFirst = { 
                authViewModel.dismissLogoutWarning()
                SyncScheduler.triggerImmediate(context)
            },
            onDiscardAndLogout = { authViewModel.requestLogout(discardPending = true) }
        )
    }
}
