/*
 * Holds only the selected tab index and composes the screen for that tab; all other state lives in
 * the view models passed in. garageState is collected once here and handed to the triage and
 * history tabs, so a vehicle chosen in one tab shows in the others. Profile changes and logout are
 * not handled here but are passed up through onPerfilUpdated and onLogout.
 */
package bo.semecanicos.app.ui.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.ui.profile.ProfileScreen
import bo.semecanicos.app.ui.profile.ProfileViewModel

// Shell principal del cliente después del login: 4 tabs (garaje/triaje/historial/perfil).
// El vehículo elegido vive en GarageViewModel y lo comparten triaje e historial.
@Composable
fun ClientHomeScreen(
    perfil: PerfilDto,
    garageViewModel: GarageViewModel,
    triageViewModel: TriageViewModel,
    historyViewModel: ClientHistoryViewModel,
    profileViewModel: ProfileViewModel,
    onPerfilUpdated: (PerfilDto) -> Unit,
    onLogout: () -> Unit
) {
    // Index 0..3 must match the branches of the when below.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // Collected here rather than inside each tab, so the selected vehicle is read from one flow
    // for the whole shell.
    val garageState by garageViewModel.state.collectAsState()

    Scaffold(
        bottomBar = {
            NavigationBar {
                // The icons carry no content description because each item shows a text label.
                NavigationBarItem(
                    icon = { Icon(Icons.Default.DirectionsCar, contentDescription = null) },
                    label = { Text("Garaje") },
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 }
                )
                NavigationBarItem(
                    icon = { Icon(Icons.Default.Healing, contentDescription = null) },
                    label = { Text("Triaje") },
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 }
                )
                NavigationBarItem(
                    icon = { Icon(Icons.Default.History, contentDescription = null) },
                    label = { Text("Historial") },
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 }
                )
                NavigationBarItem(
                    icon = { Icon(Icons.Default.Person, contentDescription = null) },
                    label = { Text("Mi perfil") },
                    selected = selectedTab == 3,
                    onClick = { selectedTab = 3 }
                )
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Only the branch for the current tab is composed. Switching tabs removes the previous
            // screen from composition, and its effects run again when it returns, while the view
            // models, created outside, keep their state. Any index other than 0 to 2 falls to the
            // profile screen.
            when (selectedTab) {
                // Both callbacks first record the vehicle in GarageViewModel and then switch tabs.
                // The destination reads the vehicle back from garageState, not from the callback
                // argument.
                0 -> GarageScreen(
                    viewModel = garageViewModel,
                    onGoToTriage = { vehicleId ->
                        garageViewModel.selectVehicle(vehicleId)
                        selectedTab = 1
                    },
                    onGoToHistory = { vehicleId ->
                        garageViewModel.selectVehicle(vehicleId)
                        selectedTab = 2
                    }
                )
                // The vehicle may be null when nothing is selected yet, and TriageScreen shows a
                // prompt in that case.
                1 -> TriageScreen(
                    viewModel = triageViewModel,
                    vehicle = garageState.selectedVehicle,
                    perfil = perfil,
                    onGoToHistory = { selectedTab = 2 }
                )
                // Choosing a vehicle here updates the shared selection, so the triage tab will
                // also use it.
                2 -> ClientHistoryScreen(
                    historyViewModel = historyViewModel,
                    garageState = garageState,
                    onSelectVehicle = { garageViewModel.selectVehicle(it.id) }
                )
                else -> ProfileScreen(
                    viewModel = profileViewModel,
                    currentPerfil = perfil,
                    onPerfilUpdated = onPerfilUpdated,
                    onRequestLogout = onLogout
                )
            }
        }
    }
}
