package bo.semecanicos.app.ui.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import bo.semecanicos.app.data.remote.IdentificarVehiculoResponseDto
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner

/**
 * This composable lambda renders the vehicle form. All editable state lives in MutableState
 * objects supplied by the caller, so values survive recomposition and the caller can read or reset
 * them. Writes here only update that shared state; saving and identifying are delegated to onSave
 * and onIdentify.
 */
internal class VehicleEditorDialogContent(
    private val editing: VehiculoDto?,
    private val isSaving: Boolean,
    private val onDismiss: () -> Unit,
    private val saveError: String?,
    private val isIdentifying: Boolean,
    private val onIdentify: (String, (IdentificarVehiculoResponseDto?) -> Unit) -> Unit,
    private val identifyText: MutableState<String>,
    private val identifyIsError: MutableState<Boolean>,
    private val identifyMessage: MutableState<String?>,
    private val marca: MutableState<String>,
    private val modelo: MutableState<String>,
    private val anio: MutableState<String>,
    private val anioAprox: MutableState<Boolean>,
    private val categoria: MutableState<String>,
    private val origen: MutableState<String>,
    private val showAdvanced: MutableState<Boolean>,
    private val catExpanded: MutableState<Boolean>,
    private val origExpanded: MutableState<Boolean>,
    private val alias: MutableState<String>,
    private val placa: MutableState<String>,
    private val onSave: (String, String, String, Boolean, String, String, String, String) -> Unit
) : @Composable() () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke() {
        // systemBarsPadding and imePadding keep the header and the action bar clear of the system
        // bars and the on-screen keyboard.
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
                // Closing is blocked while a save is in progress, matching Cancelar below, so
                // these buttons cannot dismiss the dialog mid-save.
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(48.dp),
                    enabled = !isSaving
                ) {
                    Icon(Icons.Default.Close, contentDescription = "Cerrar")
                }
            }
            // weight(1f) gives the scrolling form only the space left between the header and the
            // action bar. This keeps Guardar and Cancelar visible however long the form grows.
            Column(
                modifier = Modifier
                    .weight(1.0f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The save error is shown at the top of the scrolling content, above the identify
                // section.
                if (saveError != null) {
                    ErrorBanner(saveError)
                }
                // Free-text identification is offered only when adding a vehicle. When editing,
                // the form starts directly at the individual fields.
                if (editing == null) {
                    Text(
                        text = "Escríbelo en una línea y completa los datos. Después revisa y guarda.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    OutlinedTextField(
                        value = identifyText.component1(),
                        onValueChange = { identifyText.value = it.take(80) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Tu vehículo") },
                        supportingText = { Text("Ej.: Toyota Corolla 2015") },
                        singleLine = true
                    )
                    // Before the request, this clears the error flag and shows a progress message,
                    // so a previous failure banner does not linger. A null result means the
                    // request failed; the fields the user typed stay untouched. The button is
                    // disabled for blank text and while identifying or saving, so it cannot start
                    // a second request while one is pending.
                    OutlinedButton(
                        onClick = {
                            identifyIsError.value = false
                            identifyMessage.value = "Completando datos…"
                            onIdentify.invoke(identifyText.component1()) { res ->
                                if (res == null) {
                                    identifyIsError.value = true
                                    identifyMessage.value = "No se pudo completar. Puedes escribirlo a mano."
                                } else {
                                    // Only fields the service recognized overwrite what the user typed
                                    res.vehiculo.marca?.let { marca.value = it }
                                    res.vehiculo.modelo?.let { modelo.value = it }
                                    res.vehiculo.anio?.let { anio.value = it.toString() }
                                    res.vehiculo.anioAproximado?.let { anioAprox.value = it }
                                    res.vehiculo.categoria?.let { categoria.value = it }
                                    res.vehiculo.origen?.let { origen.value = it }
                                    // A response that is not specific still copies the fields it
                                    // recognized, but the message is shown in the error banner,
                                    // listing what is missing. For example, faltan = ["modelo",
                                    // "año"] gives "Falta completar: modelo, año."
                                    identifyIsError.value = !res.esEspecifico
                                    identifyMessage.value = if (res.esEspecifico) {
                                        "Datos completados. Revisa y guarda el vehículo."
                                    } else {
                                        "Falta completar: " + res.faltan.joinToString(", ") + "."
                                    }
                                }
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = identifyText.component1().isNotBlank()
                                && !isIdentifying
                                && !isSaving
                    ) {
                        Text(if (isIdentifying) "Completando…" else "Completar datos")
                    }
                    // Reading the state into a local val lets the null check smart-cast. A
                    // MutableState property alone cannot be smart-cast.
                    val message = identifyMessage.component1()
                    if (message != null) {
                        if (identifyIsError.component1()) {
                            ErrorBanner(message)
                        } else {
                            InfoBanner(message)
                        }
                    }
                }
                // Input longer than 40 characters is silently truncated. The other text fields use
                // their own limits: 80 for the identify text, 60 for modelo, 40 for alias and 12
                // for placa.
                OutlinedTextField(
                    value = marca.component1(),
                    onValueChange = { marca.value = it.take(40) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Marca") },
                    singleLine = true
                )
                OutlinedTextField(
                    value = modelo.component1(),
                    onValueChange = { modelo.value = it.take(60) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Modelo") },
                    singleLine = true
                )
                // Only digits are kept and at most four, so "20a15x" becomes "2015" and a pasted
                // "199876" becomes "1998". An empty value is allowed because the year is optional.
                // No range check happens here.
                OutlinedTextField(
                    value = anio.component1(),
                    onValueChange = {
                        anio.value = it.filter { c -> c.isDigit() }.take(4)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Año") },
                    supportingText = { Text("Opcional") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true
                )
                Row(
                    modifier = Modifier.heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Checkbox(
                        checked = anioAprox.component1(),
                        onCheckedChange = { anioAprox.value = it }
                    )
                    Text("El año es aproximado")
                }
                TextButton(
                    onClick = { showAdvanced.value = !showAdvanced.component1() },
                    modifier = Modifier.heightIn(min = 48.dp)
                ) {
                    Text(if (showAdvanced.component1()) "Ocultar más datos" else "Más datos")
                }
                // Hiding these fields only removes them from the screen. Categoria, origen, alias
                // and placa are still sent to onSave with whatever value they hold, including
                // values filled in by the identify response.
                if (showAdvanced.component1()) {
                    Text(
                        text = "El taller confirmará la clasificación. Si no la sabes, deja “No estoy seguro”.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The field is read-only and its onValueChange does nothing, so the menu items
                    // below and the identify response are the only writers of categoria.
                    // onExpandedChange toggles rather than taking the given value, so tapping the
                    // anchor both opens and closes the menu.
                    ExposedDropdownMenuBox(
                        expanded = catExpanded.component1(),
                        onExpandedChange = { catExpanded.value = !catExpanded.component1() }
                    ) {
                        OutlinedTextField(
                            value = categoria.component1(),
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
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = catExpanded.component1())
                            },
                            singleLine = true
                        )
                        ExposedDropdownMenu(
                            expanded = catExpanded.component1(),
                            onDismissRequest = { catExpanded.value = false }
                        ) {
                            CATEGORIAS_VEHICULO.forEach { opcion ->
                                DropdownMenuItem(
                                    text = { Text(opcion) },
                                    onClick = {
                                        categoria.value = opcion
                                        catExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                    // Same read-only pattern as Categoría: origen changes only through
                    // ORIGENES_VEHICULO items or the identify response.
                    ExposedDropdownMenuBox(
                        expanded = origExpanded.component1(),
                        onExpandedChange = { origExpanded.value = !origExpanded.component1() }
                    ) {
                        OutlinedTextField(
                            value = origen.component1(),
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
                                ExposedDropdownMenuDefaults.TrailingIcon(expanded = origExpanded.component1())
                            },
                            singleLine = true
                        )
                        ExposedDropdownMenu(
                            expanded = origExpanded.component1(),
                            onDismissRequest = { origExpanded.value = false }
                        ) {
                            ORIGENES_VEHICULO.forEach { opcion ->
                                DropdownMenuItem(
                                    text = { Text(opcion) },
                                    onClick = {
                                        origen.value = opcion
                                        origExpanded.value = false
                                    }
                                )
                            }
                        }
                    }
                    OutlinedTextField(
                        value = alias.component1(),
                        onValueChange = { alias.value = it.take(40) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Alias") },
                        singleLine = true
                    )
                    OutlinedTextField(
                        value = placa.component1(),
                        onValueChange = { placa.value = it.take(12) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Placa") },
                        singleLine = true
                    )
                }
                // Extra space after the last field so it does not sit flush against the action bar
                // when scrolled to the end.
                Spacer(Modifier.size(8.dp))
            }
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
                    TextButton(
                        onClick = onDismiss,
                        enabled = !isSaving
                    ) {
                        Text("Cancelar")
                    }
                    // onSave takes eight positional values in a fixed order: marca, modelo, anio,
                    // anioAprox, categoria, origen, alias, placa. Seven of them are Strings, so
                    // swapping two still compiles. The order must match the caller's lambda.
                    // Values are passed as typed, so anio may be an empty string.
                    Button(
                        onClick = {
                            onSave(
                                marca.component1(),
                                modelo.component1(),
                                anio.component1(),
                                anioAprox.component1(),
                                categoria.component1(),
                                origen.component1(),
                                alias.component1(),
                                placa.component1()
                            )
                        },
                        enabled = !isSaving
                    ) {
                        Text(if (isSaving) "Guardando…" else "Guardar")
                    }
                }
            }
        }
    }

}
