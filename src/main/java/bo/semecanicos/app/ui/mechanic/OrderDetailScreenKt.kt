package bo.semecanicos.app.ui.mechanic

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
public fun OrderDetailScreen(
  orderId: String,
  tallerId: String,
  viewModel: OrderDetailViewModel,
  onBack: () -> Unit,
) {
  val uiState by viewModel.state.collectAsState()
  var itemDesc by remember { mutableStateOf("") }
  var itemQty by remember { mutableStateOf("1") }
  var itemPrice by remember { mutableStateOf("") }
  var extraDesc by remember { mutableStateOf("") }
  var extraQty by remember { mutableStateOf("1") }
  var extraPrice by remember { mutableStateOf("") }
  var whatsappPhone by remember { mutableStateOf("") }
  var offlineNote by remember { mutableStateOf("") }
  var checklistPunto by remember { mutableStateOf("FRENOS_ENFRIAMIENTO") }
  var checklistEstado by remember { mutableStateOf("Revisada") }
  var checklistObs by remember { mutableStateOf("") }
  var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }

  // Stores the captured photo as a private pending upload, then clears the pending URI.
  val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
    val uri = pendingCameraUri
    // TakePicture reports false when the user cancels or nothing was written; the photo is saved
    // only when capture succeeded and a target URI had been set.
    if (success && uri != null) {
      viewModel.savePrivatePendingPhoto(orderId, tallerId, uri)
    }
    // Cleared on every result, including a cancelled or failed capture, so a stale URI is never
    // reused by a later result.
    pendingCameraUri = null
  }

  androidx.compose.foundation.lazy.LazyColumn(
    modifier = androidx.compose.ui.Modifier.padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    item {
      TextButton(onClick = onBack) { androidx.compose.material3.Text("← Volver") }
    }
    // The QR actions are shown only once the vehicle has loaded.
    uiState.vehiculo?.let { vehiculo ->
      item {
        Row {
          TextButton(onClick = { viewModel.emitVehicleQr(vehiculo.id) }) {
            androidx.compose.material3.Text("Emitir QR")
          }
          TextButton(onClick = { viewModel.revokeVehicleQr(vehiculo.id) }) {
            androidx.compose.material3.Text("Revocar QR")
          }
        }
      }
    }
  }
}

private fun evidenciaLabel(finalidad: String): String = when {
  // Order matters: a value containing both "FOTO" and "SINTOMA" is labelled "Foto". Otherwise,
  // e.g. "DANO_PREVIO" becomes "Dano previo"; Locale.ROOT keeps case mapping independent of the
  // device language.
  finalidad.contains("FOTO", ignoreCase = true) -> "Foto"
  finalidad.contains("SINTOMA", ignoreCase = true) -> "Evidencia del cliente"
  else -> finalidad.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

private fun evidenciaEstadoLabel(estado: String): String = when (estado) {
  "LISTA" -> "Lista"
  "RESERVADA" -> "Reservada"
  else -> estado.replace('_', ' ').lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

private fun visibilidadLabel(visibilidad: String): String = when (visibilidad) {
  "CLIENTE" -> "Visible para el cliente"
  "INTERNA" -> "Solo taller"
  else -> visibilidad.lowercase(Locale.ROOT).replaceFirstChar { it.uppercase(Locale.ROOT) }
}

/**
 * Matches by MIME prefix; an empty or unknown type falls back to "Archivo".
 */
private fun archivoLabel(mime: String): String = when {
  mime.startsWith("image/") -> "Foto"
  mime.startsWith("video/") -> "Video"
  else -> "Archivo"
}
