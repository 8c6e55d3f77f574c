/*
 * Shared Compose building blocks that turn order state, urgency and message strings into colored
 * cards and badges, list vehicles as selectable chips, and warn before a logout that would drop
 * unsynced items. Each composable is stateless: colors come from exact string matches against
 * theme pairs, and every user action is handed back through caller-supplied callbacks, so
 * selection, dismissal, syncing and logout all happen in the caller.
 */
package bo.semecanicos.app.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.domain.EstadoOrden
import bo.semecanicos.app.ui.theme.AmberAccent
import bo.semecanicos.app.ui.theme.AmberContainer
import bo.semecanicos.app.ui.theme.CobaltContainer
import bo.semecanicos.app.ui.theme.CobaltPrimary
import bo.semecanicos.app.ui.theme.DangerContainer
import bo.semecanicos.app.ui.theme.DangerRed
import bo.semecanicos.app.ui.theme.SuccessContainer
import bo.semecanicos.app.ui.theme.SuccessGreen

@Composable
fun StatusBadge(estado: String, modifier: Modifier = Modifier) {
    // Exact, case-sensitive match on the raw code, so "COTIZADO" gets amber, while a code not
    // listed, such as "EN_PROCESO" or a lowercase "listo", falls to the cobalt default; ENTREGADO
    // shares the green of LISTO and APROBADO.
    val (bg, fg) = when (estado) {
        "LISTO", "APROBADO" -> SuccessContainer to SuccessGreen
        "COTIZADO" -> AmberContainer to AmberAccent
        "CANCELADO", "RECHAZADO" -> DangerContainer to DangerRed
        "ENTREGADO" -> SuccessContainer to SuccessGreen
        else -> CobaltContainer to CobaltPrimary
    }
    // The shown text comes from EstadoOrden.label rather than the raw code, while the color still
    // depends on the raw code.
    Surface(modifier, shape = MaterialTheme.shapes.small, color = bg) {
        Text(
            EstadoOrden.label(estado),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = fg,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
fun UrgencyCard(urgencia: String, text: String, modifier: Modifier = Modifier) {
    // Any value other than the three listed, including an empty or lowercase string, falls to
    // green, so an unrecognized urgency reads like the lowest level.
    val (bg, fg) = when (urgencia) {
        "CRITICA" -> DangerContainer to DangerRed
        "ALTA" -> AmberContainer to AmberAccent
        "MEDIA" -> CobaltContainer to CobaltPrimary
        else -> SuccessContainer to SuccessGreen
    }
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = bg)) {
        Column(Modifier.padding(12.dp)) {
            // Unlike StatusBadge, the heading prints the raw urgency code as passed in.
            Text("Urgencia: $urgencia", color = fg, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            // When the text is blank, both the spacer and the body are skipped, leaving only the
            // heading without extra bottom gap.
            if (text.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(text, color = fg, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

@Composable
fun ErrorBanner(message: String, onDismiss: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = DangerContainer)) {
        Column(Modifier.padding(12.dp)) {
            Text(message, color = DangerRed, style = MaterialTheme.typography.bodyMedium)
            // The close button appears only when a callback is given; the banner never hides
            // itself, so the caller must stop showing it.
            onDismiss?.let { TextButton(onClick = it) { Text("Cerrar") } }
        }
    }
}

@Composable
fun InfoBanner(message: String, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = CobaltContainer)) {
        // The text color is a fixed value rather than a theme color, so it does not follow theme
        // changes.
        Text(message, Modifier.padding(12.dp), color = Color(0xFF092A49), style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun VehicleSelectorBar(
    vehicles: List<VehiculoDto>,
    selectedId: String?,
    onSelect: (VehiculoDto) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With zero or one vehicle there is no choice to make, so nothing is drawn and no space is
    // taken.
    if (vehicles.size <= 1) return
    // Horizontal scrolling keeps every chip reachable on one line when many vehicles do not fit
    // the width.
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A chip is marked selected by id equality, so a null or unknown selectedId leaves none
        // selected, and duplicate ids would mark several.
        vehicles.forEach { vehiculo ->
            FilterChip(
                selected = vehiculo.id == selectedId,
                onClick = { onSelect(vehiculo) },
                label = { Text(vehiculo.displayTitle()) },
            )
        }
    }
}

/**
 * Aviso al cerrar sesión cuando hay elementos pendientes sin sincronizar en este dispositivo.
 */
@Composable
fun LogoutPendingWarningDialog(
    pendingCount: Int,
    onDismiss: () -> Unit,
    onSyncFirst: () -> Unit,
    onDiscardAndLogout: () -> Unit,
) {
    // The dialog only reports the choice; tapping outside or pressing Cancelar both call
    // onDismiss, and the count is shown as given, even zero.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Hay datos sin sincronizar") },
        text = {
            Text(
                "Tienes $pendingCount elemento(s) pendiente(s) en este dispositivo " +
                    "(notas, checklist o fotos borrador). Si cierras sesión ahora sin sincronizar, " +
                    "se eliminarán definitivamente de este teléfono.",
            )
        },
        confirmButton = {
            Button(
                onClick = onDiscardAndLogout,
                colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
            ) {
                // The destructive option is the confirm button and is painted red so it is not
                // mistaken for the safer choices.
                Text("Eliminar y cerrar sesión")
            }
        },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onDismiss) { Text("Cancelar") }
                // Syncing first goes through onSyncFirst; the dialog does not sync or close on its
                // own.
                OutlinedButton(onClick = onSyncFirst) { Text("Sincronizar primero") }
            }
        },
    )
}
