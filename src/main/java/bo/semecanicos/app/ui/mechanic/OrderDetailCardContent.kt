package bo.semecanicos.app.ui.mechanic

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.sync.ChecklistEstado
import bo.semecanicos.app.data.sync.LocalSyncStatus
import java.io.File
import java.util.UUID

/**
 * Offline-capable section of the order detail card: notes, checklist items and photos are queued
 * through the model, and the pending queue is shown with per-operation actions. The caller owns
 * all form state, so entered text survives recomposition of this function.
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
        OutlinedButton(
            onClick = { model.triggerSyncNow() },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
        ) {
            Text("Sincronizar cola ahora")
        }
        OutlinedTextField(
            value = offlineNote.value,
            onValueChange = { offlineNote.value = it },
            label = { Text("Nota (se guarda sin internet)") },
            modifier = Modifier.fillMaxWidth()
        )
        // The note is stamped with the order version visible at tap time. The field is then
        // cleared so the next note starts empty.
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
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chips always appear in this fixed order, and the selection is matched by
            // equality with the stored value.
            listOf(ChecklistEstado.PASS, ChecklistEstado.WARN, ChecklistEstado.FAIL).forEach { estado ->
                FilterChip(
                    selected = checklistEstado.value == estado,
                    onClick = { checklistEstado.value = estado },
                    label = { Text(ChecklistEstado.label(estado)) }
                )
            }
        }
        OutlinedTextField(
            value = checklistObs.value,
            onValueChange = { checklistObs.value = it },
            label = { Text("Observación (opcional)") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        // Only the point and the observation are cleared. The selected state stays as it is for
        // the next item.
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
            // pendingCameraUri is set before launching so the result callback knows which file the
            // camera wrote to. The random UUID gives each shot its own file, and mkdirs() does
            // nothing if the folder already exists. The authority string must match the one
            // declared for the FileProvider, or getUriForFile throws.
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
            OutlinedButton(
                onClick = {
                    photoPickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
                modifier = Modifier.weight(1f)
            ) { Text("Galería") }
        }
        // Read once so every section below renders from the same state snapshot.
        val ui = uiState.value
        if (ui.pendingOps.isNotEmpty()) {
            Text("Pendientes de envío (${ui.pendingOps.size}):", fontWeight = FontWeight.SemiBold)
            ui.pendingOps.forEach { op ->
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Any operation type other than the two known ones is shown as "Cambio".
                    Text(
                        "• ${ when (op.tipo) { "NOTA_TECNICA" -> "Nota"; "CHECKLIST_ITEM" -> "Checklist"; else -> "Cambio" } } · ${LocalSyncStatus.label(op.syncStatus)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // A version conflict can be retried with the newer version or dropped. A
                    // rejected operation can only be dropped, and every other status gets no
                    // action.
                    if (op.syncStatus == "CONFLICTO_VERSION") {
                        // Falls back to the order version on screen when the operation did not
                        // record the server's version.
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
            ui.syncedChecklist.forEach { item ->
                Text(
                    "• [${ChecklistEstado.label(item.estado)}] ${item.punto}${item.observacion?.let { " — $it" } ?: ""}",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
