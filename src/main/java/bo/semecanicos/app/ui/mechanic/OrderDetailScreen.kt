/*
 * Renders the mechanic's detail view of one order from OrderDetailViewModel's state flow, and
 * sends each button press back to the view model with orderId, tallerId and, where needed, the
 * state and version shown on screen. The header and the offline card take their data from the
 * server bundle when present and otherwise from the cached order. The state, tracking, quote and
 * evidence cards appear only with a bundle. Typed text lives in saveable local state and is
 * cleared after it is handed over, while draft quote items and sync lists live in the view model
 * state. Links the view model prepares are opened by one-shot effects that then clear them.
 */
package bo.semecanicos.app.ui.mechanic

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.CatalogoServicioDto
import bo.semecanicos.app.data.remote.CotizacionDto
import bo.semecanicos.app.data.remote.EvidenciaDto
import bo.semecanicos.app.data.sync.ChecklistEstado
import bo.semecanicos.app.data.sync.LocalSyncStatus
import bo.semecanicos.app.domain.EstadoCotizacion
import bo.semecanicos.app.domain.EstadoOrden
import bo.semecanicos.app.domain.MechanicOrderSummaryFormatter
import bo.semecanicos.app.domain.OrderStateRules
import bo.semecanicos.app.domain.QuoteCalculator
import bo.semecanicos.app.domain.origenLabel
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.StatusBadge
import bo.semecanicos.app.ui.components.VehicleQrDialog
import java.io.File
import java.util.Locale
import java.util.UUID

/**
 * Loads the order once per orderId/tallerId pair and recomposes on every change of the view model
 * state. The screen keeps both the collected State holder and its delegated value: the value
 * drives this function, and the holder goes to OrderDetailCardContent, which reads it itself.
 */
@Composable
fun OrderDetailScreen(
    orderId: String,
    tallerId: String,
    viewModel: OrderDetailViewModel,
    onBack: () -> Unit,
) {
    val uiState = viewModel.state.collectAsState()
    val state by uiState
    val context = LocalContext.current

    // Base-quote item inputs. rememberSaveable keeps typed text across configuration changes.
    // Quantity starts at "1" and is not reset after an item is added, so it carries over to the
    // next item.
    var itemDesc by rememberSaveable { mutableStateOf("") }
    var itemQty by rememberSaveable { mutableStateOf("1") }
    var itemPrice by rememberSaveable { mutableStateOf("") }

    // The extra-quote form has its own three inputs, so base and extra entries never share text.
    // The phone field below feeds the WhatsApp share form.
    var extraDesc by rememberSaveable { mutableStateOf("") }
    var extraQty by rememberSaveable { mutableStateOf("1") }
    var extraPrice by rememberSaveable { mutableStateOf("") }
    var whatsappPhone by rememberSaveable { mutableStateOf("") }
    // The note and checklist inputs are held as MutableState objects rather than delegated vars
    // because they are passed down to OrderDetailCardContent, which both reads and writes them.
    val offlineNote = rememberSaveable { mutableStateOf("") }

    val checklistPunto = rememberSaveable { mutableStateOf("") }
    // The checklist state is kept as a string and starts at ChecklistEstado.OK. Unlike the point
    // and the observation, it is not reset after an item is saved.
    val checklistEstado = rememberSaveable { mutableStateOf(ChecklistEstado.OK) }
    val checklistObs = rememberSaveable { mutableStateOf("") }
    // Holds the target URI handed to TakePicture. That contract reports only a success flag, so
    // the result callback reads the file location back from here. Saved, so it survives the
    // activity being recreated while the camera app is open.
    val pendingCameraUri = rememberSaveable { mutableStateOf<Uri?>(null) }

    // Gallery picker. The contract yields null when the user backs out, and then nothing is saved.
    // A chosen image goes through the same savePrivatePendingPhoto call as a camera shot.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let { viewModel.savePrivatePendingPhoto(orderId, tallerId, it) }
    }
    // Saves only when the camera reports success and a target URI is still held. The held URI is
    // cleared in every case, so a cancelled shot leaves no stale URI for the next result.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCameraUri.value
        if (success && uri != null) {
            viewModel.savePrivatePendingPhoto(orderId, tallerId, uri)
        }
        pendingCameraUri.value = null
    }

    // Keyed on both ids, so the order loads on first composition and loads again only when either
    // id changes, not on ordinary recompositions.
    LaunchedEffect(orderId, tallerId) {
        viewModel.load(orderId, tallerId)
    }

    // Opens the prepared WhatsApp link once and then clears it from the state.
    LaunchedEffect(state.whatsappLaunchUri) {
        // The effect also runs when the key goes back to null after consumption; it returns here
        // and does nothing.
        val uriStr = state.whatsappLaunchUri ?: return@LaunchedEffect
        // runCatching swallows a failed launch, for example when no installed app handles the
        // link. consumeWhatsAppUri still runs afterwards, so the link is cleared even when opening
        // it threw.
        runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)))
        }
        viewModel.consumeWhatsAppUri()
    }

    // Opens the signed evidence URL once and then clears it from the state.
    LaunchedEffect(state.signedEvidenceUrlToOpen) {
        // Same pattern as the WhatsApp effect. A null value means no URL is waiting, and a failed
        // launch is swallowed so that consumeEvidenceUrl still clears it.
        val url = state.signedEvidenceUrlToOpen ?: return@LaunchedEffect
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)),
            )
        }
        viewModel.consumeEvidenceUrl()
    }

    val bundle = state.bundle
    val cached = state.cachedOrder

    // Fallback chain: server bundle first, then the cached order, then fixed defaults. With
    // neither loaded, the header reads "Orden #0 (v1)", the badge shows AGENDADO, and offline
    // entries are queued with version 1.
    val currentEstado = bundle?.orden?.estado ?: cached?.estado ?: "AGENDADO"
    val currentVersion = bundle?.orden?.version ?: cached?.version ?: 1
    val currentNumero = bundle?.orden?.numero ?: cached?.numero ?: 0L

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Top bar with back on the left and, on the right, a 48dp button that asks the view model
        // to refresh this order from the server.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = onBack,
            ) { Text("Volver") }
            IconButton(
                onClick = { viewModel.refreshRemote(orderId, tallerId) },
                modifier = Modifier.size(48.dp),
            ) { Text("Sync") }
        }

        // The header uses the fallback values above, so it renders even when only the cache or
        // nothing has loaded.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Orden #$currentNumero (v$currentVersion)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            StatusBadge(estado = currentEstado)
        }

        // Spinner, error and message are independent. Each shows whenever its own field is set, so
        // a spinner and both banners can appear at once.
        if (state.isLoading) {
            CircularProgressIndicator()
        }
        state.error?.let { ErrorBanner(it) }
        state.message?.let { InfoBanner(it) }

        // Summary card: full detail from the bundle, a reduced view from the cache otherwise, and
        // an empty card when neither is present.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (bundle != null) {
                    bundle.vehiculo?.let { vehiculo ->
                        Text("Vehículo: ${vehiculo.displayTitle()}", fontWeight = FontWeight.SemiBold)
                        // QR sharing is disabled while any mutation runs and for archived
                        // vehicles. The dialog it leads to is drawn at the end of
                        // OrderDetailScreen, outside the scrolling column.
                        OutlinedButton(
                            onClick = { viewModel.emitVehicleQr(vehiculo.id) },
                            enabled = !state.isMutating && !vehiculo.archivado,
                        ) { Text("Compartir placa por QR") }
                    }
                    Text("Cita: ${BoliviaFormatters.formatLaPazDateTime(bundle.orden.fechaCita)} · Origen: ${origenLabel(bundle.orden.origen)}")
                    // Shown only when the order carries a final formal amount, which is converted
                    // to Double before formatting.
                    bundle.orden.montoFormalFinal?.let {
                        Text("Total formal autorizado: ${BoliviaFormatters.formatBob(it.toDouble())}", fontWeight = FontWeight.Bold)
                    }
                    // The summary is rebuilt only when the order id, diagnosis or symptoms change.
                    // Each field below is optional, and its line is skipped when it is null or the
                    // service list is empty.
                    val summary = remember(
                        bundle.orden.id,
                        bundle.orden.diagnosticoSe,
                        bundle.orden.sintomas,
                    ) {
                        MechanicOrderSummaryFormatter.build(
                            diagnostico = bundle.orden.diagnosticoSe,
                            sintomas = bundle.orden.sintomas,
                        )
                    }
                    summary.categoria?.let {
                        Text("Problema reportado: $it", fontWeight = FontWeight.SemiBold)
                    }
                    summary.hipotesis?.let {
                        Text("Orientación del sistema: $it")
                    }
                    summary.urgencia?.let {
                        // Capitalises the urgency for display: "ALTA" becomes "alta" and then
                        // "Alta".
                        Text("Urgencia: ${it.lowercase().replaceFirstChar { ch -> ch.uppercase() }}")
                    }
                    summary.recomendacion?.let {
                        Text("Recomendación: $it")
                    }
                    if (summary.servicios.isNotEmpty()) {
                        Text("Servicios probables: ${summary.servicios.joinToString(", ")}")
                    }
                    summary.notaCliente?.let {
                        Text(
                            "Nota del cliente: $it",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else if (cached != null) {
                    // The cached view has no vehicle actions, quotes or evidence. It shows when
                    // the cache was last synced, in La Paz time, alongside a banner that the data
                    // may be stale.
                    val fetchedAt = BoliviaFormatters.formatEpochLaPaz(cached.ultimaSincronizacionEpochMs)
                    Text("Vehículo: ${cached.vehiculoResumen}", fontWeight = FontWeight.SemiBold)
                    Text("Cita: ${BoliviaFormatters.formatLaPazDateTime(cached.fechaCita)}")
                    Text(
                        "Caché local guardada: $fetchedAt",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    InfoBanner(
                        "Mostrando ficha en caché Room ($fetchedAt). Conéctate o reintenta para actualizar desde el servidor.",
                    )
                }
            }
        }

        // Every card from here through the evidence list needs the server bundle. The offline card
        // after this block does not.
        if (bundle != null) {
            // True when any EXTRA quote is still PENDIENTE. It drives both the warning banner and
            // the disabled LISTO button below.
            val hasPendingExtra = bundle.cotizaciones.any { it.cotizacion.tipo == "EXTRA" && it.cotizacion.estado == "PENDIENTE" }
            // Targets come from OrderStateRules for the state shown. With no targets, the whole
            // card is hidden.
            val allowedTransitions = OrderStateRules.allowedMechanicTransitions(currentEstado)
            if (allowedTransitions.isNotEmpty()) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Cambiar estado de la orden", fontWeight = FontWeight.SemiBold)
                        if (hasPendingExtra && currentEstado == "EN_REPARACION") {
                            InfoBanner("Hay adicionales pendientes de respuesta; la orden no puede pasar a listo para entrega hasta resolverlos o retirarlos.")
                        }
                        // One button per allowed target. Each passes the on-screen state and
                        // version. If LISTO is offered while an extra is pending, its button is
                        // greyed out; other targets stay enabled unless a mutation is running.
                        allowedTransitions.forEach { target ->
                            OutlinedButton(
                                onClick = { viewModel.changeState(orderId, tallerId, currentEstado, target, currentVersion) },
                                enabled = !state.isMutating && !(target == "LISTO" && hasPendingExtra),
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Text(estadoLabel(target))
                            }
                        }
                    }
                }
            }

            // Tracking share card. Closed orders (CANCELADO or ENTREGADO) get only a notice.
            // Otherwise the phone form appears only when public tracking is configured, and
            // without it the order number is shown for the mechanic to hand over.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Compartir seguimiento", fontWeight = FontWeight.SemiBold)
                    if (currentEstado == "CANCELADO" || currentEstado == "ENTREGADO") {
                        InfoBanner("Esta orden está cerrada; no se comparte un seguimiento activo.")
                    } else if (!state.isPublicTrackingConfigured) {
                        InfoBanner(
                            "Compartir por WhatsApp estará disponible cuando la web tenga una dirección pública HTTPS. " +
                                "Mientras tanto, entrega al cliente el número de orden #$currentNumero.",
                        )
                    } else {
                    // The phone is passed to the view model as typed. This field neither restricts
                    // nor validates it; the link builder requires a Bolivian mobile number.
                    OutlinedTextField(
                        value = whatsappPhone,
                        onValueChange = { whatsappPhone = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Teléfono cliente (8 dígitos)") },
                        placeholder = { Text("8 dígitos") },
                        enabled = true,
                        singleLine = true,
                    )
                    // Falls back to the fixed name S_E_MECANICOS when the bundle has no workshop.
                    // The finished link comes back through whatsappLaunchUri and is opened by the
                    // effect near the top of the screen.
                    Button(
                        onClick = {
                            val tallerNombre = bundle.taller?.nombre ?: "S_E_MECANICOS"
                            viewModel.prepareWhatsAppTrackingLink(
                                orderId = orderId,
                                orderNumero = currentNumero,
                                workshopName = tallerNombre,
                                rawPhone = whatsappPhone,
                            )
                        },
                        enabled = !state.isMutating,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Compartir por WhatsApp") }
                    Text(
                        "Se abrirá WhatsApp con un mensaje preparado. Debes revisar el destinatario y pulsar Enviar. " +
                            "Cada envío renueva el enlace de seguimiento: el anterior deja de servir.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    }
                }
            }

            // Quotes are split by tipo, and any tipo other than BASE or EXTRA appears in neither
            // card. hasBaseApproved gates extras. baseDraft is the first BORRADOR base quote, and
            // its id, or null when none exists, is passed when the base draft is saved.
            val cotizacionesBase = bundle.cotizaciones.filter { it.cotizacion.tipo == "BASE" }
            val cotizacionesExtra = bundle.cotizaciones.filter { it.cotizacion.tipo == "EXTRA" }
            val hasBaseApproved = cotizacionesBase.any { it.cotizacion.estado == "APROBADA" }
            val baseDraft = cotizacionesBase.firstOrNull { it.cotizacion.estado == "BORRADOR" }?.cotizacion

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Presupuesto base (BOB)", fontWeight = FontWeight.Bold)
                    // Each base quote shows its version number, state label and total, or "sin
                    // total" when the total is null. BORRADOR rows get a publish button and
                    // PENDIENTE rows a retire button; other states are display only. Both calls
                    // pass the quote's own version field.
                    cotizacionesBase.forEach { item ->
                        Text("Versión ${item.cotizacion.numeroVersion} · ${EstadoCotizacion.label(item.cotizacion.estado)} · ${item.cotizacion.total?.let { BoliviaFormatters.formatBob(it.toDouble()) } ?: "sin total"}", style = MaterialTheme.typography.bodySmall)
                        if (item.cotizacion.estado == "BORRADOR") {
                            Button(
                                onClick = { viewModel.publishQuote(orderId, tallerId, item.cotizacion.id, "BASE", item.cotizacion.version) },
                                enabled = !state.isMutating,
                                modifier = Modifier.fillMaxWidth(),
                            ) { baseDraftButtonLabel(item.cotizacion) }
                        } else if (item.cotizacion.estado == "PENDIENTE") {
                            OutlinedButton(
                                onClick = { viewModel.retireQuote(orderId, tallerId, item.cotizacion.id, "BASE", item.cotizacion.version) },
                                enabled = !state.isMutating,
                                modifier = Modifier.fillMaxWidth(),
                            ) { basePendingButtonLabel(item.cotizacion) }
                        }
                    }

                    // The editing form appears only in states OrderStateRules allows. Otherwise a
                    // short note says when it becomes available.
                    val canEditBase = OrderStateRules.canMechanicManageBaseQuote(currentEstado)
                    if (canEditBase) {
                        if (state.catalog.isNotEmpty()) {
                            Text("Agregar desde catálogo:", style = MaterialTheme.typography.labelMedium)
                            // Shows at most five active catalog services: with seven active
                            // entries, the first five in list order appear. Tapping one fills the
                            // description and copies manoObraMin into the unit price, leaving the
                            // quantity as it was.
                            state.catalog.filter { it.activo }.take(5).forEach { servicio ->
                                OutlinedButton(
                                    onClick = {
                                        itemDesc = servicio.nombre
                                        itemPrice = servicio.manoObraMin.toString()
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { catalogItemLabel(servicio) }
                            }
                        }
                        OutlinedTextField(
                            value = itemDesc,
                            onValueChange = { itemDesc = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Descripción ítem") },
                            enabled = true,
                            singleLine = true,
                        )
                        // The decimal keyboard only shapes input. Quantity and price stay free
                        // text and are handed to the view model as strings.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedTextField(
                                value = itemQty,
                                onValueChange = { itemQty = it },
                                label = { Text("Cantidad") },
                                singleLine = true,
                                enabled = true,
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                            OutlinedTextField(
                                value = itemPrice,
                                onValueChange = { itemPrice = it },
                                label = { Text("Precio unitario BOB") },
                                singleLine = true,
                                enabled = true,
                                modifier = Modifier.weight(2f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                        }
                        // Passes the raw strings and a null second argument to the view model,
                        // then clears description and price only. No parsing or checking happens
                        // on this screen.
                        OutlinedButton(
                            onClick = {
                                viewModel.addQuoteDraftItem(itemDesc, null, itemQty, itemPrice)
                                itemDesc = ""
                                itemPrice = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Agregar ítem") }
                        // Draft items are read from the view model state. Each row shows quantity
                        // times unit price and the item's subtotal, and Quitar removes the item by
                        // its idLocal.
                        state.quoteDraftItems.forEach { item ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${item.descripcion} (${item.cantidad} x ${BoliviaFormatters.formatBob(item.precioUnitarioBob)}) = ${BoliviaFormatters.formatBob(item.subtotalBob)}",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                TextButton(
                                    onClick = { viewModel.removeQuoteDraftItem(item.idLocal) },
                                ) { Text("Quitar") }
                            }
                        }
                        // The preliminary total and the save button appear only once at least one
                        // draft item exists. The total is recomputed from the draft list on each
                        // composition.
                        if (state.quoteDraftItems.isNotEmpty()) {
                            val total = QuoteCalculator.computeTotal(state.quoteDraftItems)
                            Text("Total preliminar: ${BoliviaFormatters.formatBob(total)}", fontWeight = FontWeight.Bold)
                            // Passes the on-screen state and the existing base draft id, if any,
                            // along with the order ids.
                            Button(
                                onClick = { viewModel.saveBaseQuoteDraft(orderId, tallerId, currentEstado, baseDraft?.id) },
                                enabled = !state.isMutating,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Guardar borrador base") }
                        }
                    } else {
                        Text("La edición del presupuesto base está disponible cuando la orden está en revisión.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Extras card. It lists existing extra quotes by group, then shows the extra form when
            // the rules allow it.
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Adicionales independientes (BOB)", fontWeight = FontWeight.Bold)
                    // Groups by grupoId, falling back to the quote's own id, so a quote without a
                    // group forms its own group. For example, two quotes with grupoId "g1" and one
                    // ungrouped quote with id "q7" give groups g1 (two rows) and q7 (one row).
                    val adicionalesPorGrupo = cotizacionesExtra.groupBy { it.cotizacion.grupoId ?: it.cotizacion.id }
                    if (adicionalesPorGrupo.isEmpty()) {
                        Text("No hay adicionales registrados.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        // Each group lists its versions with the same publish and retire rules as
                        // base quotes, passing the type EXTRA.
                        adicionalesPorGrupo.forEach { (grupoId, items) ->
                            Text("Adicionales", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelLarge)
                            items.forEach { item ->
                                Text(
                                    "  • Versión ${item.cotizacion.numeroVersion} · ${EstadoCotizacion.label(item.cotizacion.estado)} · " +
                                        (item.cotizacion.total?.let { BoliviaFormatters.formatBob(it.toDouble()) } ?: "sin total"),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                if (item.cotizacion.estado == "BORRADOR") {
                                    Button(
                                        onClick = { viewModel.publishQuote(orderId, tallerId, item.cotizacion.id, "EXTRA", item.cotizacion.version) },
                                        enabled = !state.isMutating,
                                        modifier = Modifier.fillMaxWidth(),
                                    ) { extraDraftButtonLabel(item.cotizacion) }
                                } else if (item.cotizacion.estado == "PENDIENTE") {
                                    OutlinedButton(
                                        onClick = { viewModel.retireQuote(orderId, tallerId, item.cotizacion.id, "EXTRA", item.cotizacion.version) },
                                        enabled = !state.isMutating,
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        extraPendingButtonLabel(item.cotizacion)
                                    }
                                }
                            }
                            // Same check as canAddExtra below. When it passes, each group gets a
                            // button that makes it the target of the extra form.
                            val canEditExtra = OrderStateRules.canMechanicManageExtraQuote(currentEstado, hasBaseApproved, state.backendExtrasEnabled)
                            if (canEditExtra) {
                                TextButton(
                                    onClick = { viewModel.selectExtraGrupo(grupoId) },
                                ) {
                                    // The label marks the group that is currently selected.
                                    extraGroupButtonLabel(grupoId, state)
                                }
                            }
                        }
                    }

                    // Requires an approved BASE quote, a suitable order state and the
                    // backendExtrasEnabled flag, all checked by OrderStateRules.
                    val canAddExtra = OrderStateRules.canMechanicManageExtraQuote(currentEstado, hasBaseApproved, state.backendExtrasEnabled)
                    if (canAddExtra) {
                        // Shows the first eight characters of the selected group's id, or "Nuevo
                        // adicional" when no group is selected. The button below clears the
                        // selection.
                        Text(
                            state.selectedExtraGrupoId?.let { "Editando grupo ${it.take(8)}" } ?: "Nuevo adicional",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        if (state.selectedExtraGrupoId != null) {
                            TextButton(
                                onClick = { viewModel.selectExtraGrupo(null) },
                            ) { Text("Crear adicional nuevo") }
                        }
                        // Inputs for extra items. They behave like the base inputs but write to
                        // their own fields.
                        OutlinedTextField(
                            value = extraDesc,
                            onValueChange = { extraDesc = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Descripción ítem") },
                            enabled = true,
                            singleLine = true,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            OutlinedTextField(
                                value = extraQty,
                                onValueChange = { extraQty = it },
                                label = { Text("Cantidad") },
                                singleLine = true,
                                enabled = true,
                                modifier = Modifier.weight(1f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                            OutlinedTextField(
                                value = extraPrice,
                                onValueChange = { extraPrice = it },
                                label = { Text("Precio unitario BOB") },
                                singleLine = true,
                                enabled = true,
                                modifier = Modifier.weight(2f),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            )
                        }
                        // Same hand-off as the base form, but into the separate extra draft list;
                        // description and price are cleared, quantity is kept.
                        OutlinedButton(
                            onClick = {
                                viewModel.addExtraDraftItem(extraDesc, null, extraQty, extraPrice)
                                extraDesc = ""
                                extraPrice = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Agregar ítem") }
                        // Extra draft rows come from extraDraftItems in the view model state and
                        // are removed by idLocal.
                        state.extraDraftItems.forEach { item ->
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${item.descripcion} (${item.cantidad} x ${BoliviaFormatters.formatBob(item.precioUnitarioBob)}) = ${BoliviaFormatters.formatBob(item.subtotalBob)}",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                TextButton(
                                    onClick = { viewModel.removeExtraDraftItem(item.idLocal) },
                                ) { Text("Quitar") }
                            }
                        }
                        // Total and save appear only when the extra draft list has items, and the
                        // total is recomputed each composition.
                        if (state.extraDraftItems.isNotEmpty()) {
                            val total = QuoteCalculator.computeTotal(state.extraDraftItems)
                            Text("Total preliminar: ${BoliviaFormatters.formatBob(total)}", fontWeight = FontWeight.Bold)
                            // Passes the on-screen state and hasBaseApproved. The selected group
                            // is not passed here; it is held as selectedExtraGrupoId in the view
                            // model state.
                            Button(
                                onClick = {
                                    viewModel.saveExtraQuoteDraft(orderId, tallerId, currentEstado, hasBaseApproved)
                                },
                                enabled = !state.isMutating,
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text("Guardar borrador extra") }
                        }
                    } else {
                        Text("Para emitir adicionales se requiere un presupuesto base aprobado y una orden aprobada, en reparación o en revisión.", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The count in the title covers every evidence entry in the bundle, whatever
                    // its state or visibility.
                    Text("Evidencias privadas en servidor (${bundle.evidencias.size})", fontWeight = FontWeight.Bold)
                    if (bundle.evidencias.isEmpty()) {
                        Text("Sin evidencias confirmadas/reservadas en servidor aún.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        bundle.evidencias.forEach { dto ->
                            Card(modifier = Modifier.fillMaxWidth()) {
                                // Each evidence gets a nested card. The whole UI state is passed
                                // so its buttons follow isMutating.
                                EvidenceCard(
                                    dto = dto,
                                    viewModel = viewModel,
                                    orderId = orderId,
                                    tallerId = tallerId,
                                    state = state,
                                )
                            }
                        }
                    }
                }
            }

        }

        // Outside the bundle check, so notes, checklist points and photos can be captured from the
        // cache alone.
        Card(modifier = Modifier.fillMaxWidth()) {
            // Passes the shared MutableStates and launchers down so this card edits the same
            // fields. currentVersion comes from the fallback chain, so entries queued while only
            // the cache is loaded carry the cached version.
            OrderDetailCardContent(
                model = viewModel,
                offlineNote = offlineNote,
                orderId = orderId,
                tallerId = tallerId,
                currentVersion = currentVersion,
                checklistPunto = checklistPunto,
                checklistObs = checklistObs,
                checklistEstado = checklistEstado,
                context = context,
                takePictureLauncher = takePictureLauncher,
                photoPickerLauncher = photoPickerLauncher,
                pendingCameraUri = pendingCameraUri,
                uiState = uiState,
            )
        }

    }
    // Drawn after the column so the dialog overlays the content. It needs both a QR response and
    // the bundle's vehicle, so with only the cache loaded no dialog appears. Rotate calls the same
    // emitVehicleQr as the share button; revoke and dismiss have their own calls.
    val qrResponse = state.vehicleQrResponse
    val qrVehicle = bundle?.vehiculo
    if (qrResponse != null && qrVehicle != null) {
        VehicleQrDialog(
            vehicleLabel = qrVehicle.displayTitle(),
            qrResponse = qrResponse,
            validatedWebOrigin = state.validatedWebOrigin,
            isMutating = state.isMutating,
            onRotate = { viewModel.emitVehicleQr(qrVehicle.id) },
            onRevoke = { viewModel.revokeVehicleQr(qrVehicle.id) },
            onDismiss = viewModel::dismissVehicleQrDialog,
        )
    }
}

/**
 * Offline capture card. A note, a checklist point and photos are handed to the view model to
 * queue, and the lists below show queued operations, pending photos, and notes and checklist
 * entries the server already holds. It is declared on ColumnScope and called inside the caller's
 * Card, and every input state it edits is owned by OrderDetailScreen.
 */
@Composable
private fun ColumnScope.OrderDetailCardContent(
    model: OrderDetailViewModel,
    offlineNote: MutableState<String>,
    orderId: String,
    tallerId: String,
    currentVersion: Int,
    checklistPunto: MutableState<String>,
    checklistObs: MutableState<String>,
    checklistEstado: MutableState<String>,
    context: Context,
    takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
    pendingCameraUri: MutableState<Uri?>,
    uiState: State<OrderDetailUiState>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Notas, checklist y fotos", fontWeight = FontWeight.Bold)
        Text(
            "Puedes guardar estos datos sin conexión. Se enviarán cuando vuelvas a estar en línea. Los estados, citas y precios siempre requieren conexión.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Asks the view model to push the local queue now, independent of the Sync button in the
        // top bar.
        OutlinedButton(
            onClick = { model.triggerSyncNow() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
        ) {
            Text("Sincronizar cola ahora")
        }
        // The note field is not single-line, so multi-line notes can be typed.
        OutlinedTextField(
            value = offlineNote.value,
            onValueChange = { offlineNote.value = it },
            label = { Text("Nota (se guarda sin internet)") },
            modifier = Modifier.fillMaxWidth()
        )
        // Queues the note with the version the screen currently shows, then clears the field right
        // after the call.
        OutlinedButton(
            onClick = {
                model.queueOfflineNote(orderId, tallerId, currentVersion, offlineNote.value)
                offlineNote.value = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Guardar nota offline")
        }
        OutlinedTextField(
            value = checklistPunto.value,
            onValueChange = { checklistPunto.value = it },
            label = { Text("Checklist: punto") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // One chip per ChecklistEstado.ALL entry. A chip shows selected when its value equals the
        // stored state, so tapping one replaces the previous choice.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            ChecklistEstado.ALL.forEach { estado ->
                FilterChip(
                    selected = checklistEstado.value == estado,
                    onClick = { checklistEstado.value = estado },
                    label = { Text(ChecklistEstado.label(estado)) }
                )
            }
        }
        // The observation is optional and is passed as typed, even when left blank.
        OutlinedTextField(
            value = checklistObs.value,
            onValueChange = { checklistObs.value = it },
            label = { Text("Observación (opcional)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // Queues point, state and observation with the current version. Point and observation are
        // cleared afterwards; the chosen state stays for the next item.
        OutlinedButton(
            onClick = {
                model.queueOfflineChecklist(
                    orderId,
                    tallerId,
                    currentVersion,
                    checklistPunto.value,
                    checklistEstado.value,
                    checklistObs.value
                )
                checklistPunto.value = ""
                checklistObs.value = ""
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Guardar ítem checklist")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A random file name per shot keeps earlier captures from being overwritten. The URI
            // is stored before launching because the result callback gets only a success flag.
            // getUriForFile throws unless a FileProvider with the authority
            // packageName.fileprovider covers the cache path.
            OutlinedButton(
                onClick = {
                    // The camera writes into a temporary cache file exposed through the FileProvider
                    val dir = File(context.cacheDir, "captured_temp").apply { mkdirs() }
                    val temp = File(dir, "${UUID.randomUUID()}.jpg")
                    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", temp)
                    pendingCameraUri.value = uri
                    takePictureLauncher.launch(uri)
                },
                modifier = Modifier.weight(1f)
            ) { Text("Cámara") }
            // The gallery picker is restricted to images only.
            OutlinedButton(
                onClick = {
                    photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.weight(1f)
            ) { Text("Galería") }
        }
        // Reads the shared State here, so this part follows every change to the view model state.
        val ui = uiState.value
        if (ui.pendingOps.isNotEmpty()) {
            Text("Pendientes de envío (${ui.pendingOps.size}):", fontWeight = FontWeight.SemiBold)
            // Labels each op by tipo: NOTA_TECNICA shows Nota, CHECKLIST_ITEM shows Checklist, and
            // anything else Cambio, followed by its sync status label.
            ui.pendingOps.forEach { op ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "• ${ when (op.tipo) { "NOTA_TECNICA" -> "Nota"; "CHECKLIST_ITEM" -> "Checklist"; else -> "Cambio" } } · ${LocalSyncStatus.label(op.syncStatus)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A conflicted op can be retried with the server's version, or with the
                    // screen's version when the op carries none: no conflict version and
                    // currentVersion 4 gives "Reintentar con v4". RECHAZADO ops can only be
                    // discarded, and other statuses have no action.
                    if (op.syncStatus == "CONFLICTO_VERSION") {
                        val serverVer = op.conflictServerVersion ?: currentVersion
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(
                                onClick = { model.retryConflictOpWithCurrentVersion(op.operacionId, serverVer) }
                            ) { Text("Reintentar con v$serverVer") }
                            TextButton(onClick = { model.discardPendingOp(op.operacionId) }) { Text("Descartar") }
                        }
                    } else if (op.syncStatus == "RECHAZADO") {
                        TextButton(onClick = { model.discardPendingOp(op.operacionId) }) { Text("Descartar rechazado") }
                    }
                }
            }
        }
        if (ui.pendingPhotos.isNotEmpty()) {
            Text("Fotos pendientes (${ui.pendingPhotos.size}):", fontWeight = FontWeight.SemiBold)
            // Size is shown in whole kilobytes by integer division, so 1500 bytes shows 1 KB and
            // anything under 1024 bytes shows 0 KB.
            ui.pendingPhotos.forEach { photo ->
                Text("• Foto · ${photo.sizeBytes / 1024} KB · ${LocalSyncStatus.label(photo.syncStatus)}", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (ui.syncedNotes.isNotEmpty()) {
            Text("Notas sincronizadas en servidor (${ui.syncedNotes.size}):", fontWeight = FontWeight.SemiBold)
            ui.syncedNotes.forEach { nota ->
                Text("• ${nota.nota} (${BoliviaFormatters.formatLaPazDateTime(nota.creadoEn)})", style = MaterialTheme.typography.bodySmall)
            }
        }
        if (ui.syncedChecklist.isNotEmpty()) {
            Text("Checklist sincronizado (${ui.syncedChecklist.size}):", fontWeight = FontWeight.SemiBold)
            // The observation is appended after a dash only when it is non-null.
            ui.syncedChecklist.forEach { item ->
                Text(
                    "• [${ChecklistEstado.label(item.estado)}] ${item.punto}${item.observacion?.let { " — $it" } ?: ""}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Wrapper so transition buttons use EstadoOrden's labels.
 */
private fun estadoLabel(estado: String): String = EstadoOrden.label(estado)

/**
 * This label and the three below differ only in verb and in the word adicional. Each prints
 * numeroVersion, while the publish and retire calls pass the separate version field.
 */
@Composable
private fun baseDraftButtonLabel(cotizacion: CotizacionDto) {
    Text("Publicar v${cotizacion.numeroVersion}")
}

@Composable
private fun basePendingButtonLabel(cotizacion: CotizacionDto) {
    Text("Retirar v${cotizacion.numeroVersion}")
}

@Composable
private fun extraDraftButtonLabel(cotizacion: CotizacionDto) {
    Text("Publicar adicional v${cotizacion.numeroVersion}")
}

@Composable
private fun extraPendingButtonLabel(cotizacion: CotizacionDto) {
    Text("Retirar adicional v${cotizacion.numeroVersion}")
}

/**
 * Catalog button text: the name and manoObraMin formatted with formatBob, the same value copied
 * into the price field when tapped.
 */
@Composable
private fun catalogItemLabel(servicio: CatalogoServicioDto) {
    Text("${servicio.nombre} · ${BoliviaFormatters.formatBob(servicio.manoObraMin)}")
}

/** Marks the group currently selected for editing. */
@Composable
private fun extraGroupButtonLabel(grupoId: String, state: OrderDetailUiState) {
    // Compares the id with selectedExtraGrupoId and shows at most its first eight characters. For
    // an unselected id "g1" the text is "Editar grupo g1".
    Text(
        if (grupoId == state.selectedExtraGrupoId) "Editando grupo ${grupoId.take(8)}"
        else "Editar grupo ${grupoId.take(8)}"
    )
}

/**
 * One server evidence: kind, purpose, state and visibility. A ready evidence can be opened, and one
 * not yet visible to the client can be published (publishing is irreversible).
 */
@Composable
private fun EvidenceCard(
    dto: EvidenciaDto,
    viewModel: OrderDetailViewModel,
    orderId: String,
    tallerId: String,
    state: OrderDetailUiState,
) {
    // Two label lines come from the helpers below. Actions appear only for LISTA evidence:
    // Publicar passes the evidence's own version, and the signed URL requested by Abrir comes back
    // through signedEvidenceUrlToOpen, where the screen's effect opens it.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${archivoLabel(dto.mime)} · ${evidenciaLabel(dto.finalidad)}", fontWeight = FontWeight.SemiBold)
        Text(
            "${evidenciaEstadoLabel(dto.estado)} · ${visibilidadLabel(dto.visibilidad)} · " +
                BoliviaFormatters.formatLaPazDateTime(dto.creadoEn),
            style = MaterialTheme.typography.bodySmall,
        )
        if (dto.estado == "LISTA") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (dto.visibilidad != "CLIENTE") {
                    Button(
                        onClick = { viewModel.publishEvidence(orderId, tallerId, dto.id, dto.version) },
                        enabled = !state.isMutating,
                    ) { Text("Publicar") }
                }
                OutlinedButton(
                    onClick = { viewModel.openEvidenceUrl(dto.id) },
                    enabled = !state.isMutating,
                ) { Text("Abrir") }
            }
        }
    }
}

/**
 * FOTO is checked before SINTOMA, so a value containing both, such as "FOTO_SINTOMA", gives Foto.
 * Matching ignores case. Any other value becomes sentence case with spaces: "OTRO_ADJUNTO" becomes
 * "Otro adjunto".
 */
private fun evidenciaLabel(finalidad: String): String = when {
    finalidad.contains("FOTO", ignoreCase = true) -> "Foto"
    finalidad.contains("SINTOMA", ignoreCase = true) -> "Evidencia del cliente"
    else -> finalidad.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Known states get fixed labels, and others become sentence case: "EN_PROCESO" becomes "En
 * proceso". Locale.ROOT keeps the result independent of the device language.
 */
private fun evidenciaEstadoLabel(estado: String): String = when (estado) {
    "LISTA" -> "Lista"
    "RESERVADA" -> "Reservada"
    else -> estado.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * The fallback lowercases and capitalises but keeps underscores, so "SOLO_WEB" would show as
 * "Solo_web".
 */
private fun visibilidadLabel(visibilidad: String): String = when (visibilidad) {
    "CLIENTE" -> "Visible para el cliente"
    "INTERNA" -> "Solo taller"
    else -> visibilidad.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Chosen by case-sensitive MIME prefix: "image/jpeg" gives Foto, "video/mp4" gives Video, and
 * "application/pdf" gives Archivo.
 */
private fun archivoLabel(mime: String): String = when {
    mime.startsWith("image/") -> "Foto"
    mime.startsWith("video/") -> "Video"
    else -> "Archivo"
}
