/*
 * Renders the signed-in user's profile tab: name and phone fields with a save button, a card with
 * the push-notification status, the count of items not yet synced, and a sign-out button.
 * Displayed values come from two ProfileViewModel flows, state and pushStatus, which are collected
 * as Compose state. The two form fields are local saveable state, seeded once from currentPerfil.
 * On first composition the screen asks the view model to refresh. Saving hands the typed text and
 * onPerfilUpdated to saveProfile, and sign-out is left entirely to the caller through
 * onRequestLogout.
 */
package bo.semecanicos.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.push.PushStatus
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.theme.DangerRed

@Composable
fun ProfileScreen(
    viewModel: ProfileViewModel,
    currentPerfil: PerfilDto,
    onPerfilUpdated: (PerfilDto) -> Unit,
    onRequestLogout: () -> Unit
) {
    // Every emission of the view model's state recomposes the screen; email, error, message,
    // isSaving and pendingCount are all read from this one value.
    val state by viewModel.state.collectAsState()
    val pushStatus by viewModel.pushStatus.collectAsState()
    // The fields start from the session profile; a later refresh does not overwrite what is typed.
    var nombre by rememberSaveable { mutableStateOf(currentPerfil.nombre.orEmpty()) }
    // A null name or phone in the session profile becomes an empty field rather than the text
    // "null".
    var telefono by rememberSaveable { mutableStateOf(currentPerfil.telefono.orEmpty()) }

    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.refresh() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Mi perfil", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // A blank email shows a fallback text instead of an empty line.
        Text(
            state.email.ifBlank { "Correo no disponible" },
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Each banner shows only while its message is non-null, so an error and an info message
        // can appear together.
        state.error?.let { ErrorBanner(it) }
        state.message?.let { InfoBanner(it) }

        // Typed or pasted input is cut to its first 100 characters; pasting 120 characters keeps
        // 100.
        OutlinedTextField(
            value = nombre,
            onValueChange = { nombre = it.take(100) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nombre") },
            singleLine = true
        )
        // The phone field has no length cap, and its text goes to saveProfile as typed, with
        // spaces and all.
        OutlinedTextField(
            value = telefono,
            onValueChange = { telefono = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Teléfono (+591)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        // While isSaving is true the button is disabled, so a second save cannot start until the
        // first ends; the callback is passed through so the caller receives the saved profile.
        Button(
            onClick = { viewModel.saveProfile(nombre, telefono, onPerfilUpdated) },
            enabled = !state.isSaving,
            modifier = Modifier.heightIn(min = 48.dp)
        ) { Text(if (state.isSaving) "Guardando…" else "Guardar") }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Avisos en el teléfono", fontWeight = FontWeight.SemiBold)
                // The when is an expression with no else branch, so every PushStatus case needs a
                // branch here. Idle has a fixed text, and each other case shows the message it
                // carries.
                Text(
                    when (val status = pushStatus) {
                        PushStatus.Idle -> "Avisos sin activar en este dispositivo."
                        is PushStatus.NotConfigured -> status.message
                        is PushStatus.PermissionMissing -> status.message
                        is PushStatus.Registered -> status.message
                        is PushStatus.RegistrationFailed -> status.message
                    },
                    style = MaterialTheme.typography.bodySmall
                )
                // The activation button appears in every status except Registered, including after
                // a failed registration, so the user can try again.
                if (pushStatus !is PushStatus.Registered) {
                    OutlinedButton(
                        onClick = { viewModel.registerPushNow() },
                        modifier = Modifier.heightIn(min = 48.dp)
                    ) { Text("Activar avisos") }
                }
            }
        }

        Text(
            "Pendientes de sincronizar en este dispositivo: ${state.pendingCount}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // This button only calls onRequestLogout; clearing the session and asking about pending
        // work are handled by the caller.
        Button(
            onClick = onRequestLogout,
            colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        ) { Text("Cerrar sesión") }
    }
}
