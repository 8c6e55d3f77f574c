/*
 * Shows the mechanic's logged-in screen as either a three-tab layout with a bottom bar or a
 * full-screen order detail. Saved state decides which one is drawn: the selected tab index, plus a
 * pair of active order and taller ids. The queue screen's onOpenOrder callback sets that pair, and
 * the detail's onBack clears it, which returns to whichever tab was last selected. ViewModels and
 * profile callbacks are passed straight through to the child screens.
 */
package bo.semecanicos.app.ui.mechanic

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.ui.profile.ProfileScreen
import bo.semecanicos.app.ui.profile.ProfileViewModel

// Shell principal del mecanico despues del login. Navega entre 3 tabs
// (cola/catalogo/perfil) y, al tener activa una orden desde la cola,
// reemplaza el contenido con el detalle embebido (sin tab propio);
// al cerrarlo se vuelve a las tabs.
@Composable
fun MechanicHomeScreen(
    currentPerfil: PerfilDto,
    queueViewModel: MechanicQueueViewModel,
    orderDetailViewModel: OrderDetailViewModel,
    catalogViewModel: CatalogViewModel,
    profileViewModel: ProfileViewModel,
    onPerfilUpdated: (PerfilDto) -> Unit,
    onRequestLogout: () -> Unit
) {
    // Holds tab index 0, 1 or 2. Because rememberSaveable keeps it through configuration changes
    // and while the detail is open, closing the detail returns to the same tab.
    var selectedTab by rememberSaveable { mutableIntStateOf(0) }
    // The detail replaces the tabs only when both this id and activeTallerId are non-null; setting
    // just one leaves the tabs showing.
    var activeOrderId by rememberSaveable { mutableStateOf<String?>(null) }
    var activeTallerId by rememberSaveable { mutableStateOf<String?>(null) }

    // Delegated state properties cannot be smart-cast, so the !! calls below depend on this check
    // of both values in the same composition.
    if (activeOrderId != null && activeTallerId != null) {
        Scaffold { innerPadding ->
            Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                OrderDetailScreen(
                    orderId = activeOrderId!!,
                    tallerId = activeTallerId!!,
                    viewModel = orderDetailViewModel,
                    onBack = {
                        activeOrderId = null
                        activeTallerId = null
                    }
                )
            }
        }
        // Returning early skips the tab Scaffold entirely, so no bottom bar appears while an order
        // is open.
        return
    }

    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each item is highlighted by comparing selectedTab with its own index; a click
                // writes that index and recomposes the content below.
                NavigationBarItem(
                    icon = { Icon(Icons.Default.Build, contentDescription = null) },
                    label = { Text("Mis trabajos") },
                    selected = selectedTab == 0,
                    onClick = { selectedTab = 0 }
                )
                NavigationBarItem(
                    icon = { Icon(Icons.Default.MenuBook, contentDescription = null) },
                    label = { Text("Catálogo") },
                    selected = selectedTab == 1,
                    onClick = { selectedTab = 1 }
                )
                NavigationBarItem(
                    icon = { Icon(Icons.Default.Person, contentDescription = null) },
                    label = { Text("Mi perfil") },
                    selected = selectedTab == 2,
                    onClick = { selectedTab = 2 }
                )
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
            // Any index other than 0 or 1 falls through to the profile screen, for example
            // selectedTab 2.
            when (selectedTab) {
                // Opening an order sets both ids together, so the next recomposition takes the
                // detail branch above.
                0 -> MechanicQueueScreen(
                    viewModel = queueViewModel,
                    onOpenOrder = { orderId, tallerId ->
                        activeOrderId = orderId
                        activeTallerId = tallerId
                    }
                )
                1 -> CatalogScreen(catalogViewModel)
                else -> ProfileScreen(
                    viewModel = profileViewModel,
                    currentPerfil = currentPerfil,
                    onPerfilUpdated = onPerfilUpdated,
                    onRequestLogout = onRequestLogout
                )
            }
        }
    }
}
