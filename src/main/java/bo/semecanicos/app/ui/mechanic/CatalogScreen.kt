/*
 * Shows a workshop's service catalog as a list of cards and lets the user create or edit entries
 * through a modal dialog. CatalogScreen collects the view model's state, asks it to load the
 * catalog on first composition and on refresh, and keeps a local editorTarget that decides whether
 * the dialog is shown and which item it edits. CatalogEditorDialog keeps every field as raw text
 * or a boolean and hands the values unparsed to onSave. CatalogScreen forwards them to
 * viewModel.saveItem with the item id, or null for a new service, and clears editorTarget only
 * from the trailing lambda it passes to saveItem.
 */
package bo.semecanicos.app.ui.mechanic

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.CatalogoServicioDto
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner

@Composable
fun CatalogScreen(viewModel: CatalogViewModel) {
    val state by viewModel.state.collectAsState()
    // A null value means no dialog is shown. Both places that set it use true as the first
    // element, and only the second element is read: null opens the dialog for a new service, and a
    // DTO opens it prefilled for editing.
    var editorTarget by remember { mutableStateOf<Pair<Boolean, CatalogoServicioDto?>?>(null) }

    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition. Later reloads come only from the refresh button.
    LaunchedEffect(Unit) {
        viewModel.loadCatalog()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Catálogo del taller",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Disabled while isLoading is true, so this button cannot start another load until
                // the current one finishes.
                OutlinedButton(
                    onClick = { viewModel.loadCatalog() },
                    enabled = !state.isLoading,
                ) {
                    Text("Actualizar")
                }
                // Creating a service needs a tallerId in state; until the view model sets one, the
                // button stays disabled.
                Button(
                    onClick = { editorTarget = true to null },
                    enabled = state.tallerId != null,
                ) {
                    Text("Nuevo servicio")
                }
            }
        }

        // Error and info messages are independent, so both banners can appear together, with the
        // error first.
        state.error?.let { ErrorBanner(it) }
        state.message?.let { InfoBanner(it) }

        when {
            // The order of the branches matters: while loading, the spinner replaces the list even
            // if old items are still in state. The empty-catalog banner appears only once loading
            // has finished with no items.
            state.isLoading -> CircularProgressIndicator()
            state.items.isEmpty() -> InfoBanner("Tu catálogo no tiene servicios cargados todavía.")
            else -> LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keys must be unique within items, because LazyColumn rejects duplicate keys.
                // Keying by id also keeps each card tied to its item when a reload reorders the
                // list.
                items(state.items, key = { it.id }) { item ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(item.nombre, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                            Text("Código: ${item.codigo}")
                            // Shows labour cost as a range built from the two stored bounds, for
                            // example "MO: Bs. 50 – 80".
                            Text("MO: ${BoliviaFormatters.formatBobRange(item.manoObraMin, item.manoObraMax)}")
                            // When parts are marked pending, the parts price range is not shown at
                            // all.
                            if (item.repuestoPendiente) {
                                Text("Repuesto: pendiente para inspección")
                            } else {
                                val repMin = item.repuestoMin
                                val repMax = item.repuestoMax
                                Text(
                                    if (repMin != null && repMax != null) "Repuesto: ${BoliviaFormatters.formatBobRange(repMin, repMax)}"
                                    else "Repuesto: sin monto registrado"
                                )
                            }
                            Text("Duración estimada: ${item.duracionMin} min | ${if (item.activo) "Activo" else "Inactivo"}")
                            OutlinedButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = { editorTarget = true to item },
                            ) {
                                Text("Editar")
                            }
                        }
                    }
                }
            }
        }
    }

    // A single saveItem call handles both create and update. dto?.id is null for a new service and
    // the existing id for an edit.
    editorTarget?.let { target ->
        val dto = target.second
        CatalogEditorDialog(
            editing = dto,
            isSaving = state.isSaving,
            onDismiss = { editorTarget = null },
            onSave = { codigo, nombre, moMin, moMax, repMin, repMax, pendiente, dur, activo ->
                viewModel.saveItem(
                    dto?.id,
                    codigo,
                    nombre,
                    moMin,
                    moMax,
                    repMin,
                    repMax,
                    pendiente,
                    dur,
                    activo,
                ) { editorTarget = null }
            },
        )
    }
}

/**
 * Holds its own editable copy of one catalog entry, or blank defaults for a new one, and reports
 * the values through onSave as strings and booleans without parsing or validating them. The save
 * and cancel controls are disabled while isSaving is true. Closing is left to the caller through
 * onDismiss or its own save callback.
 */
@Composable
private fun CatalogEditorDialog(
    editing: CatalogoServicioDto?,
    isSaving: Boolean,
    onDismiss: () -> Unit,
    onSave: (
        codigo: String,
        nombre: String,
        moMin: String,
        moMax: String,
        repMin: String,
        repMax: String,
        repPendiente: Boolean,
        duracion: String,
        activo: Boolean,
    ) -> Unit,
) {
    // remember has no keys, so these initial values are read from editing only when the dialog
    // enters composition. Each time the dialog is opened it starts fresh from the selected item.
    var codigo by remember { mutableStateOf(editing?.codigo.orEmpty()) }
    var nombre by remember { mutableStateOf(editing?.nombre.orEmpty()) }
    // Numeric fields become editable text. A missing value, or no item at all, becomes an empty
    // field.
    var moMin by remember { mutableStateOf(editing?.manoObraMin?.toString().orEmpty()) }
    var moMax by remember { mutableStateOf(editing?.manoObraMax?.toString().orEmpty()) }
    var repMin by remember { mutableStateOf(editing?.repuestoMin?.toString().orEmpty()) }
    var repMax by remember { mutableStateOf(editing?.repuestoMax?.toString().orEmpty()) }
    var repPendiente by remember { mutableStateOf(editing?.repuestoPendiente ?: false) }
    // A new service starts with 60 minutes; an edited one shows its stored duration.
    var duracion by remember { mutableStateOf(editing?.duracionMin?.toString() ?: "60") }
    // New services start active.
    var activo by remember { mutableStateOf(editing?.activo ?: true) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (editing == null) "Nuevo servicio" else "Editar servicio") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Code and name are passed on exactly as typed, including empty or whitespace-only
                // text.
                OutlinedTextField(value = codigo, onValueChange = { codigo = it }, label = { Text("Código") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                OutlinedTextField(value = nombre, onValueChange = { nombre = it }, label = { Text("Nombre") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                // The Decimal keyboard type only changes the soft keyboard. The field still
                // accepts any text, such as "12,5" or "abc", and the receiver of onSave has to
                // parse it.
                OutlinedTextField(
                    value = moMin,
                    onValueChange = { moMin = it },
                    label = { Text("Mano de obra mínima") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = moMax,
                    onValueChange = { moMax = it },
                    label = { Text("Mano de obra máxima") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Checking the box clears both parts fields. Unchecking it does not restore
                    // them: with 20 and 40 entered, checking then unchecking leaves both fields
                    // empty.
                    Checkbox(
                        checked = repPendiente,
                        onCheckedChange = {
                            repPendiente = it
                            if (it) {
                                repMin = ""
                                repMax = ""
                            }
                        },
                    )
                    Text("Repuesto pendiente según inspección")
                }
                // Disabled while parts are pending, so in that state onSave receives empty strings
                // for both parts bounds.
                OutlinedTextField(
                    value = repMin,
                    onValueChange = { repMin = it },
                    label = { Text("Repuesto mínimo") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !repPendiente,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                OutlinedTextField(
                    value = repMax,
                    onValueChange = { repMax = it },
                    label = { Text("Repuesto máximo") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !repPendiente,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                // Every non-digit character is dropped as the user types, so "1h30" becomes "130"
                // and "-5" becomes "5". The field can still be empty, which sends "" to onSave.
                OutlinedTextField(
                    value = duracion,
                    onValueChange = { duracion = it.filter(Char::isDigit) },
                    label = { Text("Duración estimada (minutos)") },
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Lets the user switch the service between active and inactive; the card shows
                    // this as Activo or Inactivo.
                    Checkbox(checked = activo, onCheckedChange = { activo = it })
                    Text("Servicio activo")
                }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    onSave(
                        codigo,
                        nombre,
                        moMin,
                        moMax,
                        repMin,
                        repMax,
                        repPendiente,
                        duracion,
                        activo,
                    )
                },
                enabled = !isSaving,
            ) {
                // While saving, a small spinner replaces the label, and the disabled button blocks
                // a second submission.
                if (isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp))
                } else {
                    Text("Guardar")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSaving) {
                // Disabled during a save, so this button cannot close the dialog while a request
                // is in progress.
                Text("Cancelar")
            }
        },
    )
}
