/*
 * Renders one form for both sign-in and sign-up. State comes in from the caller and every action
 * goes back out through the callbacks, so the only state held here is the typed email and
 * password. isSignUpMode changes only the texts, while isSubmitting disables both fields and both
 * buttons and swaps the submit label for a spinner. Messages from the caller appear as banners
 * between the fields and the submit button.
 */
package bo.semecanicos.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner

@Composable
fun AuthScreen(
    state: AppSessionUiState,
    onSubmit: (email: String, password: String) -> Unit,
    onToggleMode: () -> Unit,
    onClearMessages: () -> Unit
) {
    // rememberSaveable keeps the typed values across rotation and process recreation, and toggling
    // the mode leaves them as they are.
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("SeMecánicos", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            if (state.isSignUpMode) "Crea tu cuenta" else "Inicia sesión",
            style = MaterialTheme.typography.titleMedium
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Correo electrónico") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
            enabled = !state.isSubmitting
        )
        // The password is masked on screen only; the value passed to onSubmit is the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Contraseña") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            enabled = !state.isSubmitting
        )
        // Dismissing the error calls onClearMessages. The success banner has no dismiss action and
        // stays until the state drops the message.
        state.errorMessage?.let { ErrorBanner(message = it, onDismiss = onClearMessages) }
        state.successMessage?.let { InfoBanner(it) }
        // The raw field values are sent with no trimming or validation here, so any check happens
        // in the caller.
        Button(
            onClick = { onSubmit(email, password) },
            enabled = !state.isSubmitting,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
        ) {
            // While submitting, the button is also disabled, so the spinner is shown on a button
            // that cannot be tapped again.
            if (state.isSubmitting) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                Text(if (state.isSignUpMode) "Crear cuenta" else "Ingresar")
            }
        }
        // Also disabled while submitting, so the mode cannot change while a request is in flight.
        TextButton(onClick = onToggleMode, enabled = !state.isSubmitting) {
            Text(if (state.isSignUpMode) "¿Ya tienes cuenta? Inicia sesión" else "¿No tienes cuenta? Regístrate")
        }
    }
}
