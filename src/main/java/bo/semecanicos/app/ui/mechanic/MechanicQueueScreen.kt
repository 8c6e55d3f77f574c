/*
 * Renders a mechanic's view of one workshop's order queue. All display data comes from the view
 * model's state flow, and every user action (QR lookup, refresh, status filter, opening an order)
 * is sent back to the view model. On first composition it loads the workshop and its orders only
 * when no workshop is loaded yet. The list shows live orders filtered by status when they can be
 * used, and otherwise the Room daily cache. Both row kinds go through one private card and call
 * onOpenOrder with an order id and a workshop id.
 */
package bo.semecanicos.app.ui.mechanic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.remote.OrdenServicioDto
import bo.semecanicos.app.ui.components.StatusBadge
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.ResolveQrDialog

@Composable
fun MechanicQueueScreen(
    viewModel: MechanicQueueViewModel,
    onOpenOrder: (String, String) -> Unit
) {
    // Delegated with `by`, so every new state emitted by the view model recomposes this screen and
    // the reads below always see the latest values.
    val state by viewModel.state.collectAsState()
    // Whether the menu is open is purely local UI state held by remember, not by the view model,
    // so it does not appear in the view model state.
    var filterMenuExpanded by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once each time the screen enters composition. The null check keeps
    // a return to the screen from reloading when a workshop is already present.
    LaunchedEffect(Unit) {
        if (state.workshop == null) {
            viewModel.loadWorkshopAndOrders()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                text = state.workshop?.nombre ?: "Panel de taller",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Última sincronización: ${BoliviaFormatters.formatEpochLaPaz(state.lastSyncEpochMs)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                "Pendientes: ${state.pendingSyncCount}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                IconButton(
                    onClick = { viewModel.openResolveQrDialog() },
                    modifier = Modifier.size(48.dp)
                ) {
                    Text("QR")
                }
                // Disabled while isLoading is true, so a second refresh cannot be started from
                // this button while one is in progress.
                OutlinedButton(
                    onClick = { viewModel.refreshOrders() },
                    enabled = !state.isLoading,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) {
                    Text("Actualizar")
                }
            }
        }

        // Shown only when a notice exists. A filled dot and the primary colour mark a live
        // connection, and a hollow dot marks a disconnected one.
        state.realtimeNotice?.let { notice ->
            Text(
                text = if (state.realtimeConnected) "● $notice" else "○ $notice",
                color = if (state.realtimeConnected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                style = MaterialTheme.typography.bodySmall
            )
        }

        state.error?.let { err ->
            ErrorBanner(err)
        }

        // A null key means no status filter. The other keys are compared by exact string equality
        // with each order's estado further down, so they must match those values character for
        // character.
        val filters: List<Pair<String?, String>> = listOf(
            null to "Todas",
            "AGENDADO" to "Agendadas",
            "EN_REVISION" to "En revisión",
            "COTIZADO" to "Cotizadas",
            "APROBADO" to "Aprobadas",
            "EN_REPARACION" to "En reparación",
            "LISTO" to "Listas"
        )
        // Picks the label for the button from the current filter. If statusFilter matches no
        // entry, the label falls back to "Todas".
        val filtroActual = filters.firstOrNull { it.first == state.statusFilter }?.second ?: "Todas"
        Box {
            OutlinedButton(
                onClick = { filterMenuExpanded = true },
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text("Filtro: $filtroActual")
            }
            DropdownMenu(
                expanded = filterMenuExpanded,
                onDismissRequest = { filterMenuExpanded = false }
            ) {
                // The menu is closed before the filter is set. Choosing "Todas" passes null, which
                // clears the filter.
                filters.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            filterMenuExpanded = false
                            viewModel.setStatusFilter(value)
                        }
                    )
                }
            }
        }

        // The spinner is drawn above whichever list follows rather than replacing it, so rows
        // already loaded stay visible during a refresh.
        if (state.isLoading) {
            CircularProgressIndicator()
        }

        val tallerId = state.workshop?.id
        // Live orders are shown only once the workshop id is known and the last refresh did not
        // fall back to the cache. Otherwise the cached daily list is used.
        if (state.orders.isNotEmpty() && tallerId != null && !state.isShowingOfflineCache) {
            // For example, with filter "LISTO" and orders whose estados are LISTO and COTIZADO,
            // only one card remains. With a null filter, every order passes.
            val filteredOrders = state.orders.filter { state.statusFilter == null || it.estado == state.statusFilter }
            if (filteredOrders.isEmpty()) {
                InfoBanner("No hay órdenes con el filtro seleccionado.")
            } else {
                // weight(1f) gives the list the height left over in the outer Column, so the
                // header and filter above stay in place while the list scrolls.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Items are keyed by order id so rows keep their identity when the filter or
                    // data changes. LazyColumn rejects duplicate keys, so ids must be unique
                    // within the filtered list.
                    items(filteredOrders.size, key = { filteredOrders[it].id }) { idx ->
                        OrderItem(filteredOrders[idx], onOpenOrder, tallerId)
                    }
                }
            }
        } else {
            // Also reached when live orders are empty or the workshop id is still null, not only
            // when the offline-cache flag is set.
            if (state.cachedDailyOrders.isNotEmpty()) {
                InfoBanner("Mostrando fichas del día en caché Room (última sincronización: ${BoliviaFormatters.formatEpochLaPaz(state.lastSyncEpochMs)}).")
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keyed by ordenId, so cached order ids must be unique too. Cached rows are
                    // listed as stored, without the status filter.
                    items(state.cachedDailyOrders.size, key = { state.cachedDailyOrders[it].ordenId }) { idx ->
                        CachedOrderItem(state.cachedDailyOrders[idx], onOpenOrder)
                    }
                }
            } else if (!state.isLoading && state.error == null) {
                // Shown only when nothing is loading and no error is present, so it never
                // contradicts the spinner or the error banner.
                InfoBanner("No hay órdenes registradas para tu taller todavía.")
            }
        }
    }

    // Drawn outside the Column so it overlays the whole screen. Its loading flag, result and error
    // all come from the view model, which also handles resolving and dismissing.
    if (state.showResolveQrDialog) {
        ResolveQrDialog(
            isLoading = state.isQrLoading,
            result = state.resolvedQrResponse,
            error = state.qrError,
            onResolve = viewModel::resolveQr,
            onDismiss = viewModel::dismissResolveQrDialog
        )
    }
}

/** Queue card of a live order; tapping it opens the detail. */
@Composable
fun OrderItem(order: OrdenServicioDto, onOpenOrder: (String, String) -> Unit, tallerId: String) {
    // Same vehicle label as the daily cache: marca, modelo and año from the order snapshot.
    val snapshot = order.vehiculoSnapshot as? JsonObject
    // Builds the label from the snapshot's marca, modelo and anio. For example, {marca:"Toyota",
    // modelo:"", anio:2015} becomes "Toyota 2015", because the blank model is dropped. If the
    // snapshot is not a JsonObject, or every part is missing or blank, the label is "Vehículo "
    // followed by the first 8 characters of vehiculoId.
    val vehiculo = listOf("marca", "modelo", "anio")
        .mapNotNull { snapshot?.get(it)?.jsonPrimitive?.contentOrNull }
        .filter { it.isNotBlank() }
        .joinToString(" ")
        .ifBlank { "Vehículo ${order.vehiculoId.take(8)}" }
    // The workshop id comes from the screen's loaded workshop rather than from the order itself.
    OrderCard(order.numero, order.estado, vehiculo, order.fechaCita) { onOpenOrder(order.id, tallerId) }
}

/** Queue card of an order read from the Room daily cache. */
@Composable
fun CachedOrderItem(entity: DailyOrderEntity, onOpenOrder: (String, String) -> Unit) {
    // A cached entity carries its own tallerId, so it can be opened even when no workshop is
    // loaded.
    OrderCard(entity.numero, entity.estado, entity.vehiculoResumen, entity.fechaCita) {
        onOpenOrder(entity.ordenId, entity.tallerId)
    }
}

/**
 * Shared by live and cached rows, so both look the same and differ only in where their fields and
 * click target come from.
 */
@Composable
private fun OrderCard(numero: Long, estado: String, vehiculo: String, fechaCita: String?, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Orden #$numero", fontWeight = FontWeight.Bold)
                StatusBadge(estado = estado)
            }
            Text(vehiculo, style = MaterialTheme.typography.bodyMedium)
            // fechaCita may be null; it is passed to the formatter unchanged.
            Text(
                "Cita: ${BoliviaFormatters.formatLaPazDateTime(fechaCita)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
