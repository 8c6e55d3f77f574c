/*
 * Shows a client's order history for the vehicle chosen in the garage state, and switches to a
 * full detail view of one order whenever the view model holds a selected order detail. The screen
 * never changes data itself: each tap calls a method on ClientHistoryViewModel (load orders, open
 * or close a detail, respond to a quote, request an evidence URL), and the results come back
 * through the collected state, which recomposes the screen. Garage state and vehicle selection
 * come from the caller, and the history view model only receives the selected vehicle id. Opening
 * evidence takes two steps: the view model first publishes a signed URL in state, then an effect
 * here launches it and reports it consumed.
 */
package bo.semecanicos.app.ui.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.OrdenDetalleBundle
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.domain.EstadoCotizacion
import bo.semecanicos.app.domain.EstadoOrden
import bo.semecanicos.app.domain.OrderStateRules
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.StatusBadge
import bo.semecanicos.app.ui.components.VehicleSelectorBar
import bo.semecanicos.app.ui.theme.DangerRed

/**
 * Entry screen. The detail view takes priority over the list, and inside the list the checks run
 * in order: no active vehicles, then loading, then empty, then the orders themselves.
 */
@Composable
fun ClientHistoryScreen(
    historyViewModel: ClientHistoryViewModel,
    garageState: GarageUiState,
    onSelectVehicle: (VehiculoDto) -> Unit,
) {
    // Every emission of the view model's state flow recomposes the whole screen, including the
    // detail view, which receives the same state object.
    val state by historyViewModel.state.collectAsState()
    val context = LocalContext.current

    // Carga las órdenes al entrar o al cambiar de vehículo.
    LaunchedEffect(garageState.selectedVehicle?.id) {
        // The effect is keyed on the vehicle id, not the vehicle object, so it reruns only when
        // the id changes. With no vehicle selected, the id passed is null.
        historyViewModel.loadOrdersForVehicle(garageState.selectedVehicle?.id)
    }

    // Cuando el ViewModel emite una URL firmada, la abre con una app del dispositivo.
    LaunchedEffect(state.evidenceSignedUrlToOpen) {
        // The effect restarts whenever the URL value changes. When the URL is cleared to null, it
        // exits here without launching anything.
        val urlToOpen = state.evidenceSignedUrlToOpen ?: return@LaunchedEffect
        // runCatching swallows any exception from startActivity, such as the one thrown when no
        // installed app can handle the URI, so a failed launch does not crash the screen.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen)))
        }
        // Runs after the launch attempt whether it succeeded or failed, so the request is handed
        // back to the view model in both cases.
        historyViewModel.consumeEvidenceUrl()
    }

    // An open detail replaces the whole list screen, and the early return keeps the list from
    // being composed underneath it.
    val detail = state.selectedOrderDetail
    if (detail != null) {
        // The refresh action reloads the same order by calling openOrderDetail again with its id.
        // The quote response binds the order id here, so the detail view only supplies the quote
        // id, the decision and the version.
        ClientOrderDetailView(
            bundle = detail,
            state = state,
            onBack = historyViewModel::closeOrderDetail,
            onRefresh = { historyViewModel.openOrderDetail(detail.orden.id) },
            onRespondQuote = { quoteId, approved, expectedVersion ->
                historyViewModel.respondQuote(detail.orden.id, quoteId, approved, expectedVersion)
            },
            onOpenEvidence = historyViewModel::openEvidenceUrl,
        )
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title column take all the width the 48 dp refresh button does
            // not use, so a long vehicle title ellipsizes instead of pushing the button off
            // screen.
            Column(Modifier.weight(1f)) {
                Text(
                    text = "Historial",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = garageState.selectedVehicle?.displayTitle() ?: "Elige un vehículo",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Disabled while a load is running, so repeated taps cannot start overlapping loads.
            IconButton(
                onClick = { historyViewModel.loadOrdersForVehicle(garageState.selectedVehicle?.id) },
                enabled = !state.isLoading,
                modifier = Modifier.size(48.dp),
            ) { Text("↻") }
        }

        // Column is inline, so this return leaves ClientHistoryScreen itself. With no active
        // vehicles, only the header and this banner are shown.
        if (garageState.activeVehicles.isEmpty()) {
            InfoBanner("Registra un vehículo en Mi garaje para consultar su historial de órdenes.")
            return
        }

        VehicleSelectorBar(
            vehicles = garageState.activeVehicles,
            selectedId = garageState.selectedVehicle?.id,
            onSelect = onSelectVehicle,
        )

        // The error banner sits above both the spinner and the list, so it stays visible while a
        // retry is loading.
        state.error?.let { ErrorBanner(it) }

        // The spinner also covers detail loading, because selectedOrderDetail is still null at
        // that point and the list would otherwise stay tappable.
        if (state.isLoading || state.isLoadingDetail) {
            CircularProgressIndicator()
            return
        }

        when {
            // The empty message appears only when there is no error. With an error and no orders,
            // the else branch shows an empty list under the error banner.
            state.orders.isEmpty() && state.error == null ->
                InfoBanner("Este vehículo todavía no tiene órdenes registradas.")
            else -> {
                // The weight makes the list fill the height left below the header, selector and
                // banners, and scroll within that space.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by order id so that rows keep their identity across reloads.
                    // Lazy lists require unique keys, so a duplicate id in orders would fail at
                    // runtime.
                    items(state.orders, key = { it.id }) { order ->
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        "Orden #${order.numero}",
                                        fontWeight = FontWeight.Bold,
                                    )
                                    StatusBadge(order.estado)
                                }
                                // The appointment time is formatted through BoliviaFormatters,
                                // which is also used for every date in the detail view.
                                Text(
                                    "Cita (La Paz): ${BoliviaFormatters.formatLaPazDateTime(order.fechaCita)}",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // The amount line appears only when the order has a final formal
                                // amount, and is simply omitted otherwise.
                                order.montoFormalFinal?.let { monto ->
                                    Text(
                                        "Formal final: ${BoliviaFormatters.formatBob(monto)}",
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                // Only asks the view model to load this order. The screen switches
                                // to the detail view once selectedOrderDetail is filled in state.
                                OutlinedButton(
                                    onClick = { historyViewModel.openOrderDetail(order.id) },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Ver detalle completo") }
                            }
                        }
                    }
                }
            }
        }
    }
}

// ==================== Vista detalle de una orden ====================

@Composable
private fun ClientOrderDetailView(
    bundle: OrdenDetalleBundle,
    state: ClientHistoryUiState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRespondQuote: (quoteId: String, approved: Boolean, expectedVersion: Int) -> Unit,
    onOpenEvidence: (String) -> Unit,
) {
    val orden = bundle.orden
    // Ownership requires a known current user whose uid equals the order's perfilId. A null uid is
    // never the owner, even when perfilId is also null.
    val isOwner = state.currentUid != null && state.currentUid == orden.perfilId
    // The detail view is a plain Column with an unbounded number of cards, so it scrolls as a
    // whole rather than using a lazy list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) { Text("← Volver") }
            IconButton(
                onClick = onRefresh,
                modifier = Modifier.size(48.dp),
            ) { Text("↻") }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Orden #${orden.numero}",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            StatusBadge(orden.estado)
        }

        // The error and the message are independent, so both banners can show at once.
        state.error?.let { ErrorBanner(it) }
        state.message?.let { InfoBanner(it) }

        Card(Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                bundle.taller?.let {
                    Text("Taller: ${it.nombre}", fontWeight = FontWeight.SemiBold)
                }
                bundle.vehiculo?.let {
                    Text("Vehículo: ${it.displayTitle()}")
                }
                Text("Cita (La Paz): ${BoliviaFormatters.formatLaPazDateTime(orden.fechaCita)}")
                orden.montoFormalFinal?.let { monto ->
                    Text(
                        "Total formal autorizado (BASE + EXTRAS): ${BoliviaFormatters.formatBob(monto)}",
                        fontWeight = FontWeight.Bold,
                    )
                }
                // A null, empty or whitespace-only diagnosis is hidden completely rather than
                // shown as an empty label.
                orden.diagnosticoFinal?.takeIf { it.isNotBlank() }?.let {
                    Text("Diagnóstico del mecánico: $it")
                }
            }
        }

        Text(
            "Presupuestos (${bundle.cotizaciones.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // The heading above still shows the count, which is 0 in this case.
        if (bundle.cotizaciones.isEmpty()) {
            InfoBanner("El taller aún no publicó un presupuesto formal.")
        } else {
            bundle.cotizaciones.forEach { item ->
                val cotizacion = item.cotizacion
                Card(Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Only the exact value "EXTRA" is labelled as an additional quote. Any
                            // other tipo, including unexpected values, is labelled as the base
                            // quote.
                            Text(
                                (if (cotizacion.tipo == "EXTRA") "Adicional" else "Presupuesto base") +
                                    " · versión ${cotizacion.numeroVersion}",
                                fontWeight = FontWeight.Bold,
                            )
                            Text(EstadoCotizacion.label(cotizacion.estado), style = MaterialTheme.typography.labelMedium)
                        }
                        // When the server gives no subtotal, it is computed as cantidad times
                        // precioUnitario. For example, 2 units at 150 show 300.
                        item.items.forEach { detalle ->
                            val subtotal = detalle.subtotal ?: (detalle.cantidad * detalle.precioUnitario)
                            Text(
                                "• ${detalle.descripcion} (${detalle.cantidad} x " +
                                    "${BoliviaFormatters.formatBob(detalle.precioUnitario)}) = " +
                                    BoliviaFormatters.formatBob(subtotal),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // The quote total is shown only when the server provides it. It is never
                        // summed from the item subtotals here.
                        cotizacion.total?.let {
                            Text(
                                "Total: ${BoliviaFormatters.formatBob(it)}",
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        item.respuesta?.let {
                            Text(
                                "Respuesta registrada: ${it.decision} " +
                                    "(${BoliviaFormatters.formatLaPazDateTime(it.creadoEn)})",
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Whether the buttons appear depends entirely on OrderStateRules, given
                        // connectivity, ownership, quote and order states and the quote type. No
                        // extra condition is added here.
                        val canRespond = OrderStateRules.canClientRespondQuote(
                            isOnline = state.isOnline,
                            isOrderOwner = isOwner,
                            quoteState = cotizacion.estado,
                            orderState = orden.estado,
                            quoteType = cotizacion.tipo,
                        )
                        if (canRespond) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Both buttons send cotizacion.version, not the numeroVersion
                                // shown in the title, as expectedVersion. Both are disabled while
                                // any quote response is in progress, so a second decision cannot
                                // be sent alongside the first.
                                Button(
                                    onClick = {
                                        onRespondQuote(cotizacion.id, true, cotizacion.version)
                                    },
                                    enabled = !state.isRespondingQuote,
                                    modifier = Modifier.weight(1f),
                                ) { Text("Aprobar") }
                                Button(
                                    onClick = {
                                        onRespondQuote(cotizacion.id, false, cotizacion.version)
                                    },
                                    enabled = !state.isRespondingQuote,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = DangerRed,
                                    ),
                                    modifier = Modifier.weight(1f),
                                ) { Text("Rechazar") }
                            }
                        } else {
                            // The hint appears only when offline and the quote is PENDIENTE. When
                            // responding is blocked for another reason, such as not being the
                            // owner while online, nothing is shown.
                            val offlineHint = (!state.isOnline && cotizacion.estado == "PENDIENTE")
                            if (offlineHint) {
                                InfoBanner(
                                    "Conéctate a internet como propietario para aprobar o rechazar esta " +
                                        "cotización.",
                                )
                            }
                        }
                    }
                }
            }
        }

        // Evidencias fotográficas publicadas; se abren por URL firmada.
        val evidenciasCliente = bundle.evidencias.filter {
            // Only evidence that is both in state LISTA and visible to CLIENTE is listed. The
            // section, including its heading, is skipped when none qualify.
            it.estado == "LISTA" && it.visibilidad == "CLIENTE"
        }
        if (evidenciasCliente.isNotEmpty()) {
            Text(
                "Evidencias fotográficas publicadas (${evidenciasCliente.size})",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            evidenciasCliente.forEach { evidencia ->
                Card(Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(
                                when {
                                    // The label comes from a case-insensitive substring match, so
                                    // any finalidad containing FOTO anywhere counts as a work
                                    // photo.
                                    evidencia.finalidad.contains("FOTO", ignoreCase = true) -> "Foto del trabajo"
                                    else -> "Evidencia"
                                },
                                fontWeight = FontWeight.SemiBold,
                            )
                            // The size uses the real byte count when known, otherwise the reserved
                            // one, divided by 1024; for example, 2048 bytes show as 2 KB. The date
                            // falls back from publicadaEn to creadoEn in the same way.
                            Text(
                                "${(evidencia.bytesReales ?: evidencia.bytesReservados) / 1024} KB · " +
                                    BoliviaFormatters.formatLaPazDateTime(
                                        evidencia.publicadaEn ?: evidencia.creadoEn,
                                    ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Only the evidence id is passed on. The view model turns it into a signed
                        // URL, which the effect in ClientHistoryScreen then launches. All Abrir
                        // buttons are disabled while any one is being opened.
                        OutlinedButton(
                            onClick = { onOpenEvidence(evidencia.id) },
                            enabled = !state.isOpeningEvidence,
                        ) { Text("Abrir") }
                    }
                }
            }
        }

        // Historial de estados (lectura).
        if (bundle.historial.isNotEmpty()) {
            Text(
                "Historial de estados",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Entries are listed in the order the bundle holds them, with no sorting here, and
            // each is labelled through EstadoOrden.label.
            bundle.historial.forEach { entrada ->
                Text(
                    "• ${EstadoOrden.label(entrada.estadoNuevo)} · " +
                        BoliviaFormatters.formatLaPazDateTime(entrada.creadoEn),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
