package bo.semecanicos.app.ui.mechanic

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.domain.EstadoCotizacion
import bo.semecanicos.app.domain.MechanicOrderSummaryFormatter
import bo.semecanicos.app.domain.OrderStateRules
import bo.semecanicos.app.domain.QuoteCalculator
import bo.semecanicos.app.domain.origenLabel
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.StatusBadge
import bo.semecanicos.app.ui.components.VehicleQrDialog

/**
 * Order detail for the mechanic. It shows the server bundle when loaded, or else the Room cache.
 * Quote, state and evidence actions appear only once the bundle exists. The local photo and
 * checklist card is always shown.
 */
@Composable
fun OrderDetailScreen(
    orderId: String,
    tallerId: String,
    viewModel: OrderDetailViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current

    var itemDesc by rememberSaveable { mutableStateOf("") }
    var itemQty by rememberSaveable { mutableStateOf("1") }
    var itemPrice by rememberSaveable { mutableStateOf("") }

    var extraDesc by rememberSaveable { mutableStateOf("") }
    var extraQty by rememberSaveable { mutableStateOf("1") }
    var extraPrice by rememberSaveable { mutableStateOf("") }
    var whatsappPhone by rememberSaveable { mutableStateOf("") }
    var offlineNote by rememberSaveable { mutableStateOf("") }

    var checklistPunto by rememberSaveable { mutableStateOf("") }
    var checklistEstado by rememberSaveable { mutableStateOf("OK") }
    var checklistObs by rememberSaveable { mutableStateOf("") }
    // Holds the target URI handed to TakePicture. That contract reports only a success flag, so
    // the result callback reads the file location back from here.
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }

    val photoPickerLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        uri?.let { viewModel.savePrivatePendingPhoto(orderId, tallerId, it) }
    }
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = pendingCameraUri
        // A photo is saved only when capture succeeded and a target URI was recorded beforehand. A
        // cancelled or failed capture saves nothing.
        if (success && uri != null) {
            viewModel.savePrivatePendingPhoto(orderId, tallerId, uri)
        }
        // Cleared on every result, success or not, so a later capture can never reuse an older
        // target URI.
        pendingCameraUri = null
    }

    // Keyed on both ids, so the load runs once per order and workshop pair, not on every
    // recomposition.
    LaunchedEffect(orderId, tallerId) {
        viewModel.load(orderId, tallerId)
    }

    // Opens the prepared WhatsApp link once and then clears it from the state.
    LaunchedEffect(state.whatsappLaunchUri) {
        // A null URI means nothing is waiting to open. Consuming it resets the key to null, so the
        // same link must be prepared again to reopen it.
        val uriStr = state.whatsappLaunchUri ?: return@LaunchedEffect
        // runCatching keeps the screen alive when no app can handle the link, for example
        // ActivityNotFoundException. The URI is consumed either way, so a failed launch is not
        // retried on recomposition.
        runCatching {
            val intent = android.content.Intent(
                android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(uriStr),
            )
            context.startActivity(intent)
        }
        viewModel.consumeWhatsAppUri()
    }

    // Opens the signed evidence URL once and then clears it from the state.
    LaunchedEffect(state.signedEvidenceUrlToOpen) {
        // Same one-shot pattern as the WhatsApp link. The URL is cleared after one attempt whether
        // or not an app opened it.
        val url = state.signedEvidenceUrlToOpen ?: return@LaunchedEffect
        runCatching {
            context.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url)),
            )
        }
        viewModel.consumeEvidenceUrl()
    }

    val bundle = state.bundle
    val cached = state.cachedOrder

    // Server data wins over the cache. With neither, the screen falls back to "AGENDADO", version
    // 1 and number 0, shown as "Orden #0 (v1)".
    val currentEstado = bundle?.orden?.estado ?: cached?.estado ?: "AGENDADO"
    // This version is the one shown in the header and sent with every changeState call, so it must
    // come from the same source as currentEstado.
    val currentVersion = bundle?.orden?.version ?: cached?.version ?: 1
    val currentNumero = bundle?.orden?.numero ?: cached?.numero ?: 0L

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = onBack,
            ) { Text("Volver") }
            IconButton(
                onClick = { viewModel.refreshRemote(orderId, tallerId) },
                modifier = Modifier.size(48.dp),
            ) { Text("Sync") }
        }

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("Orden #$currentNumero (v$currentVersion)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            StatusBadge(estado = currentEstado)
        }

        if (state.isLoading) {
            CircularProgressIndicator()
        }
        state.error?.let { ErrorBanner(it) }
        state.message?.let { InfoBanner(it) }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // When bundle and cache are both null, this card renders empty while loading or
                // error banners explain why.
                if (bundle != null) {
                    bundle.vehiculo?.let { vehiculo ->
                        Text("Vehículo: ${vehiculo.marca} ${vehiculo.modelo} (${vehiculo.anio})", fontWeight = FontWeight.SemiBold)
                        OutlinedButton(
                            onClick = { viewModel.emitVehicleQr(vehiculo.id) },
                            enabled = !state.isMutating && !vehiculo.archivado,
                        ) { Text("Compartir placa por QR") }
                    }
                    Text("Cita: ${BoliviaFormatters.formatLaPazDateTime(bundle.orden.fechaCita)} · Origen: ${origenLabel(bundle.orden.origen)}")
                    bundle.orden.montoFormalFinal?.let {
                        Text("Total formal autorizado: ${BoliviaFormatters.formatBob(it.toDouble())}", fontWeight = FontWeight.Bold)
                    }
                    // Keyed on the order id and the two source fields, so the summary is rebuilt
                    // only when they change, not on each recomposition.
                    val summary = remember(
                        bundle.orden.id,
                        bundle.orden.diagnosticoSe,
                        bundle.orden.sintomas,
                    ) {
                        MechanicOrderSummaryFormatter.build(
                            diagnosticoSe = bundle.orden.diagnosticoSe,
                            sintomasLibres = bundle.orden.sintomas,
                        )
                    }
                    summary.categoria?.let {
                        Text("Problema reportado: $it", fontWeight = FontWeight.SemiBold)
                    }
                    summary.hipotesis?.let {
                        Text("Orientación del sistema: $it")
                    }
                    summary.urgencia?.let {
                        // Normalises the case of the urgency value, so "ALTA" is shown as "Alta".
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
                    // Formatted once and reused in both the caption and the banner, so the two
                    // always show the same timestamp.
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

        // Every action card below needs the live bundle. A cache-only view stays read-only apart
        // from the local photo card.
        if (bundle != null) {
            // Any EXTRA quote still PENDIENTE blocks the move to LISTO, whichever group it belongs
            // to.
            val hasPendingExtra = bundle.cotizaciones.any { it.cotizacion.tipo == "EXTRA" && it.cotizacion.estado == "PENDIENTE" }
            val canMoveNow = OrderStateRules.allowedMechanicTransitions(currentEstado)
            if (canMoveNow.isNotEmpty()) {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Cambiar estado de la orden", fontWeight = FontWeight.SemiBold)
                        // The explanation appears only in EN_REPARACION, the state this screen
                        // expects to lead to LISTO. The button itself is disabled in any state.
                        if (hasPendingExtra && currentEstado == "EN_REPARACION") {
                            InfoBanner("Hay adicionales pendientes de respuesta; la orden no puede pasar a listo para entrega hasta resolverlos o retirarlos.")
                        }
                        canMoveNow.forEach { target ->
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

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Compartir seguimiento", fontWeight = FontWeight.SemiBold)
                    // Closed orders, meaning cancelled or delivered, never get a tracking link.
                    // This check comes before the configuration check, so closed orders show this
                    // message even when public tracking is configured.
                    if (currentEstado == "CANCELADO" || currentEstado == "ENTREGADO") {
                        InfoBanner("Esta orden está cerrada; no se comparte un seguimiento activo.")
                    } else if (!state.isPublicTrackingConfigured) {
                        InfoBanner(
                            "Compartir por WhatsApp estará disponible cuando la web tenga una dirección pública HTTPS. " +
                                "Mientras tanto, entrega al cliente el número de orden #$currentNumero.",
                        )
                    } else {
                    // The phone is passed to the view model as typed. This field neither restricts
                    // nor validates it, and it may be left empty.
                    OutlinedTextField(
                        value = whatsappPhone,
                        onValueChange = { whatsappPhone = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Teléfono cliente (opcional, 8 dígitos)") },
                        placeholder = { Text("8 dígitos") },
                        enabled = true,
                        singleLine = true,
                    )
                    Button(
                        onClick = {
                            val tallerNombre = bundle.taller?.nombre ?: "S_E_MECANICOS"
                            viewModel.prepareWhatsAppTrackingLink(
                                orderId = orderId,
                                numero = currentNumero,
                                tallerNombre = tallerNombre,
                                telefonoCliente = whatsappPhone,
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

            val cotizacionesBase = bundle.cotizaciones.filter { it.cotizacion.tipo == "BASE" }
            val cotizacionesExtra = bundle.cotizaciones.filter { it.cotizacion.tipo == "EXTRA" }
            val hasBaseApproved = cotizacionesBase.any { it.cotizacion.estado == "APROBADA" }
            // Only the first BASE draft is used. Its id, or null when no draft exists, is passed
            // to saveBaseQuoteDraft.
            val baseDraft = cotizacionesBase.firstOrNull { it.cotizacion.estado == "BORRADOR" }?.cotizacion

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Presupuesto base (BOB)", fontWeight = FontWeight.Bold)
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

                    // Whether base quote editing is allowed depends only on the order state, as
                    // decided by OrderStateRules.
                    val canEditBase = OrderStateRules.canMechanicManageBaseQuote(currentEstado)
                    if (canEditBase) {
                        if (state.catalog.isNotEmpty()) {
                            Text("Agregar desde catálogo:", style = MaterialTheme.typography.labelMedium)
                            // Only active catalog services are offered, at most five. A tap fills
                            // the description and the unit price with manoObraMin, and leaves the
                            // quantity untouched.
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
                        // Description and price are cleared but the quantity is kept, so several
                        // items with the same quantity can be entered quickly. The fields are
                        // cleared whether or not the view model accepted the item.
                        OutlinedButton(
                            onClick = {
                                viewModel.addQuoteDraftItem(itemDesc, null, itemQty, itemPrice)
                                itemDesc = ""
                                itemPrice = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Agregar ítem") }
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
                        if (state.quoteDraftItems.isNotEmpty()) {
                            // Recomputed from the draft items on every recomposition, so removing
                            // an item updates the total straight away.
                            val total = QuoteCalculator.computeTotal(state.quoteDraftItems)
                            Text("Total preliminar: ${BoliviaFormatters.formatBob(total)}", fontWeight = FontWeight.Bold)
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

            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Adicionales independientes (BOB)", fontWeight = FontWeight.Bold)
                    // Extras without grupoId fall back to their own id, so each ungrouped quote
                    // forms a group of one.
                    val adicionalesPorGrupo = cotizacionesExtra.groupBy { it.cotizacion.grupoId ?: it.cotizacion.id }
                    if (adicionalesPorGrupo.isEmpty()) {
                        Text("No hay adicionales registrados.", style = MaterialTheme.typography.bodySmall)
                    } else {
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
                            // Same rule as canAddExtra below. A group can be chosen for editing
                            // only when new extras may be issued at all.
                            val canEditExtra = OrderStateRules.canMechanicManageExtraQuote(currentEstado, hasBaseApproved, state.backendI5ExtrasEnabled)
                            if (canEditExtra) {
                                TextButton(
                                    onClick = { viewModel.selectExtraGrupo(grupoId) },
                                ) {
                                    // The label depends on state, presumably to mark the group
                                    // that is currently selected.
                                    extraGroupButtonLabel(grupoId, state)
                                }
                            }
                        }
                    }

                    // Requires an approved BASE quote, a suitable order state and the
                    // backendI5ExtrasEnabled flag, all checked by OrderStateRules.
                    val canAddExtra = OrderStateRules.canMechanicManageExtraQuote(currentEstado, hasBaseApproved, state.backendI5ExtrasEnabled)
                    if (canAddExtra) {
                        Text(
                            state.selectedExtraGrupoId?.let { "Editando grupo ${it.take(8)}" } ?: "Nuevo adicional",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                        )
                        // Clearing the selection makes the next saved draft a new extra instead of
                        // part of the selected group.
                        if (state.selectedExtraGrupoId != null) {
                            TextButton(
                                onClick = { viewModel.selectExtraGrupo(null) },
                            ) { Text("Crear adicional nuevo") }
                        }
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
                        // As with base items, the quantity is kept and the other two fields are
                        // reset after each add.
                        OutlinedButton(
                            onClick = {
                                viewModel.addExtraDraftItem(extraDesc, null, extraQty, extraPrice)
                                extraDesc = ""
                                extraPrice = ""
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Agregar ítem") }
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
                        if (state.extraDraftItems.isNotEmpty()) {
                            val total = QuoteCalculator.computeTotal(state.extraDraftItems)
                            Text("Total preliminar: ${BoliviaFormatters.formatBob(total)}", fontWeight = FontWeight.Bold)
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
                    Text("Evidencias privadas en servidor (${bundle.evidencias.size})", fontWeight = FontWeight.Bold)
                    if (bundle.evidencias.isEmpty()) {
                        Text("Sin evidencias confirmadas/reservadas en servidor aún.", style = MaterialTheme.typography.bodySmall)
                    } else {
                        bundle.evidencias.forEach { dto ->
                            Card(modifier = Modifier.fillMaxWidth()) {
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

        // Outside the bundle check, so photos and checklist points can be captured from the cache
        // alone.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Fotos privadas en móvil (hasta 3, etiqueta + WebP; subida sola por Wi‑Fi o red de medición)", fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = offlineNote,
                    onValueChange = { offlineNote = it.take(80) },
                    label = { Text("Etiqueta opcional") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = checklistPunto,
                    onValueChange = { checklistPunto = it.take(60) },
                    label = { Text("Punto checklist") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = checklistEstado,
                    onValueChange = { checklistEstado = it.uppercase().take(15) },
                    label = { Text("Estado punto") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = checklistObs,
                    onValueChange = { checklistObs = it.take(120) },
                    label = { Text("Observación punto") },
                    singleLine = true,
                )
                OutlinedButton(
                    onClick = { viewModel.saveChecklistPunto(orderId, tallerId, checklistPunto, checklistEstado, checklistObs) },
                    enabled = !state.isMutating && checklistPunto.trim().isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Guardar punto checklist local") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The URI is created and stored before launching, because the callback above
                    // depends on pendingCameraUri already being set.
                    Button(
                        onClick = {
                            val uri = viewModel.createCameraCaptureUri(context)
                            pendingCameraUri = uri
                            takePictureLauncher.launch(uri)
                        },
                        enabled = !state.isMutating,
                    ) { Text("Cámara") }
                    OutlinedButton(
                        onClick = {
                            photoPickerLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        enabled = !state.isMutating,
                    ) { Text("Galería") }
                }
            }
        }

    }
    // Drawn outside the scrolling Column so the dialog overlays the whole screen. It needs both a
    // QR response and a loaded vehicle. If the bundle becomes null, the dialog is hidden even
    // though the response stays in state.
    val qrResponse = state.vehicleQrResponse
    val qrVehicle = bundle?.vehiculo
    if (qrResponse != null && qrVehicle != null) {
        VehicleQrDialog(
            vehiculoTitulo = qrVehicle.displayTitle(),
            response = qrResponse,
            validatedWebOrigin = state.validatedWebOrigin,
            isBusy = state.isMutating,
            onRegenerar = { viewModel.emitVehicleQr(qrVehicle.id) },
            onCompartir = { viewModel.prepareVehicleQrShare(qrVehicle) },
            onDismiss = viewModel::dismissVehicleQrDialog,
        )
    }
}
