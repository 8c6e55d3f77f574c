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
import bo.semecanicos.app.data.remote.IdentificarVehiculoResponseDto
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.domain.CategoriaVehiculo
import bo.semecanicos.app.domain.OrigenVehiculo
import bo.semecanicos.app.domain.VehicleValidation
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.VehicleQrDialog
import bo.semecanicos.app.ui.components.ResolveQrDialog

@Composable
fun GarageScreen(
    viewModel: GarageViewModel,
    onGoToTriage: (String) -> Unit,
    onGoToHistory: (String) -> Unit
) {
    val state by viewModel.state.collectAsState()
    // Non-null while the editor is open; the second value is the vehicle being edited (null for a new one).
    var showEditorFor by remember { mutableStateOf<Pair<Boolean, VehiculoDto?>?>(null) }
    var showToolsMenu by remember { mutableStateOf(false) }

    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadVehicles() }

    // With showArchived the full list is shown, archived and active together. Otherwise only
    // active vehicles are shown.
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
                Text(
                    "${state.activeVehicles.size} de 10 vehículos",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            BoxWithMenu(
                expanded = showToolsMenu,
                onExpandedChange = { showToolsMenu = it },
                items = listOf(
                    "Verificar QR" to { viewModel.openResolveQrDialog() }
                ),
                label = "Más acciones del garaje"
            )
            // Clears messages before opening the editor because the dialog shows state.error as
            // saveError, and an old error would otherwise appear in a fresh form. Enabled only
            // while not saving and while canActivateVehicle allows the current active count.
            Button(
                onClick = { viewModel.clearMessages(); showEditorFor = true to null },
                enabled = !state.isSaving && VehicleValidation.canActivateVehicle(state.activeVehicles.size),
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Nuevo") }
        }

        // FlowRow wraps the chip and button onto a new line on narrow screens.
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilterChip(
                selected = state.showArchived,
                onClick = { viewModel.toggleShowArchived() },
                label = { Text("Archivados") },
                modifier = Modifier.heightIn(min = 48.dp)
            )
            OutlinedButton(
                onClick = { viewModel.loadVehicles() },
                enabled = !state.isLoading,
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text("Actualizar") }
        }

        state.error?.let {
            ErrorBanner(message = it, onDismiss = { viewModel.clearMessages() })
        }
        state.message?.let { InfoBanner(it) }

        // The spinner replaces the list only on the first load. A refresh with vehicles already
        // loaded keeps the current list on screen.
        if (state.isLoading && state.vehicles.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator()
                Spacer(Modifier.width(8.dp))
                Text("Cargando tu garaje…", style = MaterialTheme.typography.bodySmall)
            }
        } else if (filtered.isEmpty() && state.error == null) {
            EmptyGarage(
                showArchived = state.showArchived,
                onAdd = { viewModel.clearMessages(); showEditorFor = true to null }
            )
        } else {
            // weight(1f) gives the list only the remaining height of the Column, so it scrolls
            // instead of pushing content off screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keys by id so per-card remembered state, such as the open menu, stays with its
                // vehicle when the list changes. Ids must be unique, or LazyColumn throws on
                // duplicate keys.
                items(filtered, key = { it.id }) { vehicle ->
                    VehicleCard(
                        vehicle = vehicle,
                        isSelected = vehicle in state.activeVehicles,
                        onOpenTriage = { onGoToTriage(vehicle.id) },
                        onOpenHistory = { onGoToHistory(vehicle.id) },
                        onOpenQr = { viewModel.openAndEmitQr(vehicle) },
                        onEdit = { showEditorFor = true to vehicle },
                        onArchive = { viewModel.archiveVehicle(vehicle) },
                        isQrLoading = state.isQrLoading
                    )
                }
            }
        }
    }

    if (showEditorFor != null) {
        // A null second value means a new vehicle. Only whether the pair is null controls
        // visibility.
        val editing = showEditorFor?.second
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

    // Copied into locals so both can be smart-cast to non-null, and onRetry keeps the vehicle that
    // opened the dialog.
    val qrVehicle = state.activeQrDialogVehicle
    val qrResponse = state.activeQrResponse
    // The QR dialog needs both the vehicle and a response, and is hidden while either is missing.
    if (qrVehicle != null && qrResponse != null) {
        VehicleQrDialog(
            title = qrVehicle.displayTitle(),
            response = qrResponse,
            loading = state.isQrLoading,
            onRetry = { viewModel.openAndEmitQr(qrVehicle) },
            onRevoke = { viewModel.revokeActiveQr() },
            onDismiss = { viewModel.dismissQrDialog() },
            validatedWebOrigin = state.validatedWebOrigin
        )
    }

    if (state.showResolveQrDialog) {
        ResolveQrDialog(
            loading = state.isQrLoading,
            response = state.resolvedQrResponse,
            error = state.qrError,
            onResolve = { viewModel.resolveQr(it) },
            onDismiss = { viewModel.dismissResolveQrDialog() }
        )
    }
}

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
    // Per-card menu state. It stays attached to the right vehicle through the id key above.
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
                    Text(
                        vehicle.displayTitle(),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    Text(
                        buildString {
                            // Example: anio 2015, anioAproximado true, blank placa, alias
                            // "Trabajo" gives "2015 (aprox.) · Trabajo". A blank placa or alias
                            // adds no separator.
                            append("${vehicle.anio}")
                            if (vehicle.anioAproximado) append(" (aprox.)")
                            if (!vehicle.placa.isNullOrBlank()) append(" · ${vehicle.placa}")
                            if (!vehicle.alias.isNullOrBlank()) append(" · ${vehicle.alias}")
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Archivado takes precedence over En uso, so an archived vehicle never shows as in
                // use.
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
            // callback, so archiveVehicle receives the already archived vehicle.
            if (!vehicle.archivado) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Button(
                        onClick = onOpenTriage,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                    ) { Text("Triaje") }
                    OutlinedButton(
                        onClick = onOpenHistory,
                        modifier = Modifier.weight(1f).heightIn(min = 48.dp)
                    ) { Text("Historial") }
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
 * Menu state is hoisted to the caller. The Box anchors the DropdownMenu to the icon button.
 */
@Composable
private fun BoxWithMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    items: List<Pair<String, () -> Unit>>,
    label: String,
    enabled: Boolean = true
) {
    Box {
        // 48dp matches the minimum touch target used by the other buttons on this screen.
        IconButton(
            onClick = { onExpandedChange(true) },
            enabled = enabled,
            modifier = Modifier.size(48.dp)
        ) {
            Icon(Icons.Default.MoreVert, contentDescription = label)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            items.forEach { (text, action) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { onExpandedChange(false); action() }
                )
            }
        }
    }
}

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
            // Adding is offered only in the active view. The archived view only explains where
            // archived vehicles appear.
            if (!showArchived) {
                Button(
                    onClick = onAdd,
                    modifier = Modifier.heightIn(min = 48.dp)
                ) { Text("Agregar vehículo") }
            }
        }
    }
}

@Composable
private fun VehicleEditorDialog(
    editing: VehiculoDto?,
    isSaving: Boolean,
    isIdentifying: Boolean,
    saveError: String?,
    onIdentify: (String, (IdentificarVehiculoResponseDto) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    onSave: (
        marca: String, modelo: String, anio: String,
        anioAproximado: Boolean, categoria: String, origen: String,
        alias: String, placa: String
    ) -> Unit
) {
    // These initial values are read only when the dialog enters composition. The dialog leaves
    // composition whenever showEditorFor is null, so reopening it always reloads the fields from
    // editing.
    var marca by remember { mutableStateOf(editing?.marca ?: "") }
    var modelo by remember { mutableStateOf(editing?.modelo ?: "") }
    // A missing year becomes an empty field rather than "null".
    var anio by remember { mutableStateOf(editing?.anio?.toString() ?: "") }
    var anioAproximado by remember { mutableStateOf(editing?.anioAproximado ?: false) }
    // A new vehicle starts with the DESCONOCIDO codes for categoria and origen.
    var categoria by remember { mutableStateOf(editing?.categoria ?: CategoriaVehiculo.DESCONOCIDO.code) }
    var origen by remember { mutableStateOf(editing?.origen ?: OrigenVehiculo.DESCONOCIDO.code) }
    var alias by remember { mutableStateOf(editing?.alias ?: "") }
    var placa by remember { mutableStateOf(editing?.placa ?: "") }
    var categoriaExpanded by remember { mutableStateOf(false) }
    var origenExpanded by remember { mutableStateOf(false) }
    var showAdvanced by remember { mutableStateOf(false) }
    var identifyInput by remember { mutableStateOf("") }
    var identifyMessage by remember { mutableStateOf<String?>(null) }
    var identifyMessageIsError by remember { mutableStateOf(false) }

    // Back presses and outside taps are ignored while a save is in flight.
    Dialog(
        onDismissRequest = { if (!isSaving) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    if (editing == null) "Nuevo vehículo" else "Editar vehículo",
                    style = MaterialTheme.typography.titleLarge
                )

                // saveError is the screen-wide error, so any failure reported by the view model
                // appears here.
                if (saveError != null) {
                    Text(saveError, color = MaterialTheme.colorScheme.error)
                }

                if (identifyMessage != null) {
                    // identifyMessage is a delegated state property, which Kotlin cannot
                    // smart-cast, so the null check above does not narrow it.
                    Text(
                        identifyMessage!!,
                        color = if (identifyMessageIsError) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

                // All fields, including anio, go out as raw text. No parsing or validation happens
                // in this dialog.
                Button(
                    onClick = {
                        onSave(
                            marca, modelo, anio, anioAproximado,
                            categoria, origen, alias, placa
                        )
                    },
                    enabled = !isSaving
                ) {
                    Text("Guardar")
                }

                TextButton(onClick = onDismiss) { Text("Cancelar") }
            }
        }
    }
}
