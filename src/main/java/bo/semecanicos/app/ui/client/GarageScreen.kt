/*
 * Shows the client's garage as a list of vehicle cards with header actions, a full-screen editor
 * for adding or editing a vehicle, and dialogs to show or verify vehicle QR codes. GarageScreen
 * collects the GarageViewModel state, asks it to load vehicles once, and draws everything from
 * that state. User actions go back either as view-model calls or as the two navigation callbacks,
 * which carry a vehicle id. Whether the editor and the menus are open is local Compose state,
 * while the QR dialogs open and close through fields of the view-model state. VehicleEditorDialog
 * keeps its own form fields, can fill them from an identification lookup, and hands the raw
 * strings to onSave, which the screen forwards to saveVehicle together with a lambda that closes
 * the dialog.
 */
package bo.semecanicos.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.collectAsState
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import bo.semecanicos.app.data.remote.IdentificarVehiculoResponseDto
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.domain.CategoriaVehiculo
import bo.semecanicos.app.domain.OrigenVehiculo
import bo.semecanicos.app.domain.VehicleValidation
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.VehicleQrDialog
import bo.semecanicos.app.ui.components.ResolveQrDialog

/**
 * Entry composable of the garage. It reads only viewModel.state and local flags, and both
 * navigation lambdas receive the id of the vehicle whose card was tapped.
 */
@Composable
fun GarageScreen(
    viewModel: GarageViewModel,
    onGoToTriage: (String) -> Unit,
    onGoToHistory: (String) -> Unit
) {
    // collectAsState recomposes the screen on every new state value, so every enabled flag, banner
    // and list below follows the latest emission.
    val state by viewModel.state.collectAsState()
    // Non-null while the editor is open; the second value is the vehicle being edited (null for a new one).
    var showEditorFor by remember { mutableStateOf<Pair<Boolean, VehiculoDto?>?>(null) }
    // Open state of the header overflow menu, owned here because BoxWithMenu holds no state of its
    // own.
    var showToolsMenu by remember { mutableStateOf(false) }

    // The key Unit makes the load run when the screen enters composition, not on each
    // recomposition, so later refreshes come only from the Actualizar button or from the view
    // model itself.
    LaunchedEffect(Unit) { viewModel.loadVehicles() }

    // With the Archivados chip on, the full vehicles list is shown; otherwise only activeVehicles
    // is shown, so the chip switches the list source rather than filtering it here.
    val filtered = if (state.showArchived) state.vehicles else state.activeVehicles

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp, 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Mi garaje", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // The count uses activeVehicles only, so archived vehicles never add to it; for
                // example 3 active and 2 archived vehicles read "3 de 10 vehículos".
                Text(
                    "${state.activeVehicles.size} de 10 vehículos",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The header menu has a single entry, which only sets view-model state; the resolve
            // dialog appears further down once showResolveQrDialog turns true.
            BoxWithMenu(
                expanded = showToolsMenu,
                onExpandedChange = { showToolsMenu = it },
                items = listOf(
                    "Verificar QR" to { viewModel.openResolveQrDialog() }
                ),
                label = "Más acciones del garaje"
            )
            // Messages are cleared before the editor opens, because the editor shows state.error
            // as its save error and would otherwise show an error left over from an earlier
            // action. The button is enabled only while no save is running and
            // VehicleValidation.canActivateVehicle accepts the current active count.
            Button(
                onClick = { viewModel.clearMessages(); showEditorFor = true to null },
                enabled = !state.isSaving && VehicleValidation.canActivateVehicle(state.activeVehicles.size),
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Nuevo") }
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The chip only asks the view model to flip showArchived; the list source switches
            // when the new state arrives.
            FilterChip(
                selected = state.showArchived,
                onClick = { viewModel.toggleShowArchived() },
                label = { Text("Archivados") },
                modifier = Modifier.heightIn(min = 48.dp)
            )
            // Disabled while isLoading is true, so this button can't start a second load while one
            // is running.
            OutlinedButton(
                onClick = { viewModel.loadVehicles() },
                enabled = !state.isLoading,
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Actualizar") }
        }

        // Dismissing the error banner calls clearMessages, the same call made before the editor
        // opens.
        state.error?.let {
            ErrorBanner(message = it, onDismiss = { viewModel.clearMessages() })
        }
        // The info banner has no dismiss action here, so it stays until the state's message
        // changes.
        state.message?.let { InfoBanner(it) }

        // The spinner replaces the list only when nothing has been loaded yet; on a refresh with
        // vehicles already present, the list stays visible. With isLoading false, an empty
        // filtered list and no error, the empty card shows; with the same empty list but an error
        // set, the code takes the last branch and draws an empty LazyColumn under the error
        // banner.
        if (state.isLoading && state.vehicles.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                // Loading placeholder shown above, with a spinner and a text stacked and centered
                // at the top.
                Spacer(Modifier.width(8.dp))
                Text("Cargando tu garaje…", style = MaterialTheme.typography.bodySmall)
            }
        } else if (filtered.isEmpty() && state.error == null) {
            // Opens the editor for a new vehicle the same way the Nuevo button does, clearing
            // messages first.
            EmptyGarage(
                showArchived = state.showArchived,
                onAdd = { viewModel.clearMessages(); showEditorFor = true to null }
            )
        } else {
            // weight(1f) gives the list the height the header, chips and banners leave over, so it
            // scrolls inside the screen instead of pushing the dialogs' host layout.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keying items by vehicle id keeps each card's remembered menu state attached to
                // the same vehicle when the list is reloaded or the chip switches lists.
                // isSelected compares ids with state.selectedVehicle, so a reloaded copy of the
                // selected vehicle still shows as in use. onArchive sends the inverse of the
                // current flag, so one callback serves both Archivar and Desarchivar. The single
                // isQrLoading flag is passed to every card, so a QR request disables the menus of
                // all cards at once.
                items(filtered, key = { it.id }) { vehicle ->
                    VehicleCard(
                        vehicle = vehicle,
                        isSelected = vehicle.id == state.selectedVehicle?.id,
                        onOpenTriage = { onGoToTriage(vehicle.id) },
                        onOpenHistory = { onGoToHistory(vehicle.id) },
                        onOpenQr = { viewModel.openAndEmitQr(vehicle) },
                        onEdit = { viewModel.clearMessages(); showEditorFor = true to vehicle },
                        onArchive = { viewModel.setArchived(vehicle, !vehicle.archivado) },
                        isQrLoading = state.isQrLoading
                    )
                }
            }
        }
    }

    // The editor stays composed only while showEditorFor is non-null. Setting it to null removes
    // the dialog, and the dialog's remembered fields go with it.
    if (showEditorFor != null) {
        // A null vehicle here means the editor creates a new vehicle; otherwise it edits this
        // vehicle and its form starts from this vehicle's values.
        val editing = showEditorFor?.second
        // onDismiss closes the editor at once. After Guardar, the editor is closed only by the
        // trailing lambda given to saveVehicle, so the dialog stays open with its fields until the
        // view model calls that lambda. onIdentify passes the dialog's result callback straight to
        // the view model.
        VehicleEditorDialog(
            editing = editing,
            isSaving = state.isSaving,
            isIdentifying = state.isIdentifying,
            saveError = state.error,
            onIdentify = { text, onResult -> viewModel.identifyVehicle(text, onResult) },
            onDismiss = { showEditorFor = null },
            onSave = { marca, modelo, anio, anioAprox, categoria, origen, alias, placa ->
                viewModel.saveVehicle(
                    editing, marca, modelo, anio, anioAprox, categoria, origen, alias, placa
                ) { showEditorFor = null }
            }
        )
    }

    // Both values are copied to locals so the null check below smart-casts them for the dialog
    // arguments.
    val qrVehicle = state.activeQrDialogVehicle
    val qrResponse = state.activeQrResponse
    // The QR dialog needs both a vehicle and a response; if either one is null in the state, the
    // dialog is not shown.
    if (qrVehicle != null && qrResponse != null) {
        // Rotating calls openAndEmitQr again for the same vehicle, the same call the card menu
        // uses to open the dialog in the first place. isMutating shares the isQrLoading flag with
        // the card menus.
        VehicleQrDialog(
            vehicleLabel = qrVehicle.displayTitle(),
            qrResponse = qrResponse,
            isMutating = state.isQrLoading,
            onRotate = { viewModel.openAndEmitQr(qrVehicle) },
            onRevoke = { viewModel.revokeActiveQr() },
            onDismiss = { viewModel.dismissQrDialog() },
            validatedWebOrigin = state.validatedWebOrigin
        )
    }

    // The resolve dialog shares isQrLoading with the QR dialog, shows resolvedQrResponse or
    // qrError from the state, and sends any input to resolveQr.
    if (state.showResolveQrDialog) {
        ResolveQrDialog(
            isLoading = state.isQrLoading,
            result = state.resolvedQrResponse,
            error = state.qrError,
            onResolve = { viewModel.resolveQr(it) },
            onDismiss = { viewModel.dismissResolveQrDialog() }
        )
    }
}

/**
 * One vehicle card. It holds no vehicle state of its own beyond its menu flag, and it reports
 * every action through the lambdas the screen passes in.
 */
@Composable
private fun VehicleCard(
    vehicle: VehiculoDto,
    isSelected: Boolean,
    isQrLoading: Boolean,
    onOpenTriage: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenQr: () -> Unit,
    onEdit: () -> Unit,
    onArchive: () -> Unit
) {
    // Per-card menu flag, remembered under the card's list key so each card opens its own menu.
    var menuExpanded by remember { mutableStateOf(false) }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // displayTitle is the same text used for the card menu's accessibility label
                    // and for the QR dialog's label.
                    Text(
                        vehicle.displayTitle(),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The subtitle is built only from the parts that are present. For example,
                    // anio 2015, anioAproximado true, placa "ABC123" and a blank alias give "2015
                    // (aprox.) · ABC123". With no year, the text starts with the separator, as in
                    // " · ABC123".
                    Text(
                        buildString {
                            vehicle.anio?.let { append("$it") }
                            if (vehicle.anioAproximado) append(" (aprox.)")
                            if (!vehicle.placa.isNullOrBlank()) append(" · ${vehicle.placa}")
                            if (!vehicle.alias.isNullOrBlank()) append(" · ${vehicle.alias}")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The archived badge takes precedence over the selected badge, so an archived
                // vehicle that is also selected shows only "Archivado".
                if (vehicle.archivado) {
                    Text(
                        "Archivado",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.error
                    )
                } else if (isSelected) {
                    Text(
                        "En uso",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            // Archived cards offer only Desarchivar. That button routes through the same onArchive
            // callback, which toggles the archived flag of the vehicle.
            if (!vehicle.archivado) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Both main buttons share the row width equally through weight(1f), and the
                    // overflow icon keeps its fixed 48dp.
                    Button(
                        onClick = onOpenTriage,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                    ) { Text("Triaje") }
                    OutlinedButton(
                        onClick = onOpenHistory,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                    ) { Text("Historial") }
                    // The menu icon is disabled while a QR request runs, which blocks opening a
                    // second QR, editing or archiving from any card until it ends.
                    BoxWithMenu(
                        expanded = menuExpanded,
                        onExpandedChange = { menuExpanded = it },
                        items = listOf(
                            "Código QR" to onOpenQr,
                            "Editar" to onEdit,
                            "Archivar" to onArchive
                        ),
                        label = "Más acciones para ${vehicle.displayTitle()}",
                        enabled = !isQrLoading
                    )
                }
            } else {
                // For archived cards, this single button calls the same onArchive lambda as
                // Archivar, which the screen turns into setArchived with the flag inverted.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(
                        onClick = onArchive,
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text("Desarchivar") }
                }
            }
        }
    }
}

/**
 * A stateless overflow menu: the caller owns expanded and changes it through onExpandedChange, and
 * each item is a label paired with the action it runs. label is used only as the icon's content
 * description. enabled disables only the icon button, not a menu that is already open.
 */
@Composable
private fun BoxWithMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    items: List<Pair<String, () -> Unit>>,
    label: String,
    enabled: Boolean = true
) {
    // The Box makes the dropdown anchor to the icon button.
    Box {
        IconButton(
            onClick = { onExpandedChange(true) },
            enabled = enabled,
            modifier = Modifier.size(48.dp)
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = label)
        }
        // Tapping outside or pressing back reports false, and the caller closes the menu.
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            // Items appear in list order. Each click asks for the menu to close before running the
            // action, so an action that opens a dialog doesn't leave the menu open behind it.
            items.forEach { (text, action) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onExpandedChange(false); action() }
                )
            }
        }
    }
}

/**
 * Placeholder card for an empty list; showArchived picks between the empty-archive text and the
 * empty-garage text with an add button.
 */
@Composable
private fun EmptyGarage(showArchived: Boolean, onAdd: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                Icons.Default.DirectionsCar,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // The title and the body text switch together on showArchived, so both always describe
            // the same list.
            Text(
                if (showArchived) "No hay vehículos archivados" else "Tu garaje está vacío",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                if (showArchived) "Los vehículos que archives aparecerán aquí."
                else "Agrega marca, modelo y año para iniciar el triaje y llevar un historial separado por vehículo.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The add button appears only for the empty garage and not for the empty archive view,
            // since a vehicle added there would be active and would not show in the archived list.
            if (!showArchived) {
                Button(
                    onClick = onAdd,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Agregar vehículo") }
            }
        }
    }
}

/**
 * Full-screen form for one vehicle that keeps every field in local state and reports it only
 * through onSave. Busy flags and the save error come from the caller on each recomposition.
 * Identification, offered only for new vehicles, sends free text through onIdentify and fills the
 * fields from its result.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun VehicleEditorDialog(
    editing: VehiculoDto?,
    isSaving: Boolean,
    isIdentifying: Boolean,
    saveError: String?,
    onIdentify: (String, (IdentificarVehiculoResponseDto?) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    onSave: (
        marca: String, modelo: String, anio: String,
        anioAproximado: Boolean, categoria: String, origen: String,
        alias: String, placa: String
    ) -> Unit
) {
    // remember has no keys, so every field is seeded from editing only when the dialog enters
    // composition. A second opening starts fresh only because the screen removes the dialog when
    // it closes.
    val marca = remember { mutableStateOf(editing?.marca ?: "") }
    val modelo = remember { mutableStateOf(editing?.modelo ?: "") }
    // The year is kept as text, so the field can be empty or partly typed. A null year starts as
    // "".
    val anio = remember { mutableStateOf(editing?.anio?.toString() ?: "") }
    // A vehicle without the approximate-year flag starts with the box unchecked.
    val anioAproximado = remember { mutableStateOf(editing?.anioAproximado ?: false) }
    // Category and origin hold codes, not labels, defaulting to each enum's DESCONOCIDO code. The
    // dropdowns map the code back to a label for display.
    val categoria = remember { mutableStateOf(editing?.categoria ?: CategoriaVehiculo.DESCONOCIDO.code) }
    val origen = remember { mutableStateOf(editing?.origen ?: OrigenVehiculo.DESCONOCIDO.code) }
    val alias = remember { mutableStateOf(editing?.alias ?: "") }
    val placa = remember { mutableStateOf(editing?.placa ?: "") }
    // Open flags of the two dropdowns and of the extra-data section, which starts collapsed.
    val categoriaExpanded = remember { mutableStateOf(false) }
    val origenExpanded = remember { mutableStateOf(false) }
    val showAdvanced = remember { mutableStateOf(false) }
    // Free text for the identification lookup, plus the result message and whether that message is
    // shown as an error or as info.
    val identifyInput = remember { mutableStateOf("") }
    val identifyMessage = remember { mutableStateOf<String?>(null) }
    val identifyMessageIsError = remember { mutableStateOf(false) }

    // Outside taps and back do nothing while a save runs, matching the disabled close and cancel
    // buttons. usePlatformDefaultWidth = false lets the Surface fill the whole window.
    Dialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // systemBarsPadding and imePadding keep the header and the footer buttons out from
            // under the system bars and the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .systemBarsPadding()
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 8.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        text = if (editing == null) "Agregar vehículo" else "Editar vehículo",
                        modifier = Modifier.weight(1.0f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // The close icon calls onDismiss directly, so only the enabled flag stops it
                    // during a save.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(48.dp),
                        enabled = !isSaving
                    ) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar")
                    }
                }
                // weight(1f) together with verticalScroll makes only the form area scroll, while
                // the title row and the footer with the buttons stay fixed.
                Column(
                    modifier = Modifier
                        .weight(1.0f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // saveError is the screen's shared error, so any error in the state shows here
                    // while the editor is open, not only errors from saving.
                    if (saveError != null) {
                        ErrorBanner(saveError)
                    }
                    // The identification block is shown only when adding a vehicle. Editing starts
                    // from the stored values instead.
                    if (editing == null) {
                        Text(
                            text = "Escríbelo en una línea y completa los datos. Después revisa y guarda.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Input is cut to 80 characters, so longer pasted text is truncated rather
                        // than refused.
                        OutlinedTextField(
                            value = identifyInput.value,
                            onValueChange = { identifyInput.value = it.take(80) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Tu vehículo") },
                            supportingText = { Text("Ej.: Toyota Corolla 2015") },
                            singleLine = true
                        )
                        // The progress message is set before the request, so it appears at once.
                        // The result callback then replaces it with a success message, a list of
                        // missing fields or a failure.
                        OutlinedButton(
                            onClick = {
                                identifyMessageIsError.value = false
                                identifyMessage.value = "Completando datos…"
                                onIdentify(identifyInput.value) { res ->
                                    if (res == null) {
                                        // A null result means the lookup gave nothing usable. The
                                        // fields keep what the user typed and the message is shown
                                        // as an error.
                                        identifyMessageIsError.value = true
                                        identifyMessage.value = "No se pudo completar. Puedes escribirlo a mano."
                                    } else {
                                        // Only fields the service recognized overwrite what the user typed
                                        res.vehiculo.marca?.let { marca.value = it }
                                        // Model, year and flag follow the same rule: a null from
                                        // the service leaves the field as it was. The year arrives
                                        // as a number and is turned back into the text the field
                                        // holds.
                                        res.vehiculo.modelo?.let { modelo.value = it }
                                        res.vehiculo.anio?.let { anio.value = it.toString() }
                                        res.vehiculo.anioAproximado?.let { anioAproximado.value = it }
                                        // Category and origin arrive as codes and are stored as
                                        // they come; the dropdowns show them through fromCode.
                                        res.vehiculo.categoria?.let { categoria.value = it }
                                        res.vehiculo.origen?.let { origen.value = it }
                                        // A non-specific result still fills the fields it knows,
                                        // but its message is shown as an error and lists what is
                                        // missing. For example, faltan ["modelo", "año"] gives
                                        // "Falta completar: modelo, año.".
                                        identifyMessageIsError.value = !res.esEspecifico
                                        identifyMessage.value = if (res.esEspecifico) {
                                            "Datos completados. Revisa y guarda el vehículo."
                                        } else {
                                            "Falta completar: " + res.faltan.joinToString(", ") + "."
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.heightIn(min = 48.dp),
                            enabled = identifyInput.value.isNotBlank()
                                    && !isIdentifying
                                    && !isSaving
                        ) {
                            // The label follows isIdentifying from the view model, not the local
                            // message.
                            Text(if (isIdentifying) "Completando…" else "Completar datos")
                        }
                        // Copied to a local so the null check smart-casts it.
                        val message = identifyMessage.value
                        if (message != null) {
                            if (identifyMessageIsError.value) {
                                ErrorBanner(message)
                            } else {
                                InfoBanner(message)
                            }
                        }
                    }
                    // Like the other text fields, input is cut to the VehicleValidation length
                    // limit as it is typed, so pasted text is truncated, not refused.
                    OutlinedTextField(
                        value = marca.value,
                        onValueChange = { marca.value = it.take(VehicleValidation.MAX_MARCA_LEN) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Marca") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = modelo.value,
                        onValueChange = { modelo.value = it.take(VehicleValidation.MAX_MODELO_LEN) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Modelo") },
                        singleLine = true
                    )
                    // Only digits are kept and at most four, so "20a15x" becomes "2015" and a pasted
                    // "199876" becomes "1998". An empty value reaches VehicleValidation, which requires the year.
                    // No range check happens here.
                    OutlinedTextField(
                        value = anio.value,
                        onValueChange = {
                            anio.value = it.filter { c -> c.isDigit() }.take(4)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Año") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Row(
                        modifier = Modifier.heightIn(min = 48.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // The flag is independent of the year field: it can be checked with the
                        // year empty, and it is sent to onSave as it stands.
                        Checkbox(
                            checked = anioAproximado.value,
                            onCheckedChange = { anioAproximado.value = it }
                        )
                        Text("El año es aproximado")
                    }
                    // Only toggles the visibility of the extra fields; their values live outside
                    // the if below.
                    TextButton(
                        onClick = { showAdvanced.value = !showAdvanced.value },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) {
                        Text(if (showAdvanced.value) "Ocultar más datos" else "Más datos")
                    }
                    // Collapsing the section keeps the values of category, origin, alias and
                    // plate, and Guardar sends them whether the section is open or not.
                    if (showAdvanced.value) {
                        Text(
                            text = "El taller confirmará la clasificación. Si no la sabes, deja “Por confirmar”.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // Tapping the anchor toggles the open flag; a menu item or an outside tap
                        // closes it.
                        ExposedDropdownMenuBox(
                            expanded = categoriaExpanded.value,
                            onExpandedChange = { categoriaExpanded.value = !categoriaExpanded.value }
                        ) {
                            // The field shows only the label of the stored code through fromCode.
                            // It is read-only and its onValueChange ignores input, so the code
                            // changes only from the menu below. The anchor type marks it as a
                            // non-editable menu anchor.
                            OutlinedTextField(
                                value = CategoriaVehiculo.fromCode(categoria.value).label,
                                onValueChange = {},
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .menuAnchor(
                                        MenuAnchorType.PrimaryNotEditable,
                                        true
                                    ),
                                readOnly = true,
                                label = { Text("Categoría") },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoriaExpanded.value)
                                },
                                singleLine = true
                            )
                            ExposedDropdownMenu(
                                expanded = categoriaExpanded.value,
                                onDismissRequest = { categoriaExpanded.value = false }
                            ) {
                                // Options appear in CategoriaVehiculo declaration order; choosing
                                // one stores its code and closes the menu.
                                CATEGORIAS_VEHICULO.forEach { opcion ->
                                    DropdownMenuItem(
                                        text = { Text(opcion.label) },
                                        onClick = {
                                            categoria.value = opcion.code
                                            categoriaExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }
                        // The origin dropdown follows the same pattern as the category one, with
                        // its own open flag.
                        ExposedDropdownMenuBox(
                            expanded = origenExpanded.value,
                            onExpandedChange = { origenExpanded.value = !origenExpanded.value }
                        ) {
                            OutlinedTextField(
                                value = OrigenVehiculo.fromCode(origen.value).label,
                                onValueChange = {},
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .menuAnchor(
                                        MenuAnchorType.PrimaryNotEditable,
                                        true
                                    ),
                                readOnly = true,
                                label = { Text("Origen") },
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = origenExpanded.value)
                                },
                                singleLine = true
                            )
                            ExposedDropdownMenu(
                                expanded = origenExpanded.value,
                                onDismissRequest = { origenExpanded.value = false }
                            ) {
                                // Options appear in OrigenVehiculo declaration order; choosing one
                                // stores its code and closes the menu.
                                ORIGENES_VEHICULO.forEach { opcion ->
                                    DropdownMenuItem(
                                        text = { Text(opcion.label) },
                                        onClick = {
                                            origen.value = opcion.code
                                            origenExpanded.value = false
                                        }
                                    )
                                }
                            }
                        }
                        // The alias is stored as typed, apart from the length cut, and an
                        // untouched alias reaches onSave as "".
                        OutlinedTextField(
                            value = alias.value,
                            onValueChange = { alias.value = it.take(VehicleValidation.MAX_ALIAS_LEN) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Alias") },
                            singleLine = true
                        )
                        // The plate is cut to its maximum length as it is typed; no other format
                        // is applied here.
                        OutlinedTextField(
                            value = placa.value,
                            onValueChange = { placa.value = it.take(VehicleValidation.MAX_PLACA_LEN) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Placa") },
                            singleLine = true
                        )
                    }
                    // Leaves a gap between the last field and the footer when the form is scrolled
                    // to the end.
                    Spacer(Modifier.size(8.dp))
                }
                // Footer outside the scrolling column, so Cancelar and Guardar stay visible
                // however long the form gets.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    tonalElevation = 3.dp
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Cancelar is the same as the close icon: it calls onDismiss and is
                        // disabled while a save runs.
                        TextButton(
                            onClick = onDismiss,
                            enabled = !isSaving
                        ) {
                            Text("Cancelar")
                        }
                        // Sends every field as it is currently held, with the year still as text
                        // and no trimming. Blank fields are not stopped here, because the button
                        // is disabled only while a save runs.
                        Button(
                            onClick = {
                                onSave(
                                    marca.value,
                                    modelo.value,
                                    anio.value,
                                    anioAproximado.value,
                                    categoria.value,
                                    origen.value,
                                    alias.value,
                                    placa.value
                                )
                            },
                            enabled = !isSaving
                        ) {
                            // The label switches on the caller's isSaving, so it shows progress
                            // only once the view model reports a save in progress.
                            Text(if (isSaving) "Guardando…" else "Guardar")
                        }
                    }
                }
            }
        }
    }
}

/** Dropdown options of the vehicle editor: each shows its label and stores its code. */
val CATEGORIAS_VEHICULO: List<CategoriaVehiculo> = CategoriaVehiculo.entries
/**
 * Lists every OrigenVehiculo entry in declaration order, which is the order the Origen menu shows.
 */
val ORIGENES_VEHICULO: List<OrigenVehiculo> = OrigenVehiculo.entries
