/*
 * Draws vehicle QR codes and runs the dialogs that show an issued code and check one the user
 * pastes in. VehicleQrDialog builds one share string through QrTokenParser. It shows that string
 * as text, copies it, opens it, and passes it to QrCodeMatrixView, which encodes it with
 * QrMatrixEncoder and paints the module grid on a Canvas. Rotating, revoking and resolving happen
 * only through callbacks. The caller feeds the outcome back in through isMutating, isLoading,
 * result and error. The only state these dialogs keep is the text typed into ResolveQrDialog.
 */
package bo.semecanicos.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import bo.semecanicos.app.data.remote.EmitirQrVehiculoResponse
import bo.semecanicos.app.data.remote.ResolverQrVehiculoResponse
import bo.semecanicos.app.domain.QrMatrixEncoder
import bo.semecanicos.app.domain.QrTokenParser
import bo.semecanicos.app.ui.theme.DangerRed

@Composable
internal fun QrCodeMatrixView(
    payload: String,
    modifier: Modifier = Modifier,
    sizeDp: Dp = 200.dp
) {
    // Keyed on payload, so encoding runs again only when the content changes. runCatching turns
    // any encoder exception into null, which leads to the fallback banner below.
    val matrix = remember(payload) {
        runCatching { QrMatrixEncoder.encode(payload) }.getOrNull()
    }
    // When encoding fails, the banner replaces the whole view and no Canvas or white box is drawn.
    if (matrix == null) {
        InfoBanner("No se pudo generar el gráfico QR para este contenido.")
        return
    }
    // Blank margin, in modules, drawn around the code on every side
    val quietZone = 2
    // The row count sets the scale for both axes. For example, a 21-row matrix with a 2-module
    // margin on each side gives 25 modules per side.
    val totalModules = matrix.size + (quietZone * 2)
    Box(
        modifier = modifier
            .size(sizeDp)
            .background(Color.White)
            .padding(6.dp),
        contentAlignment = Alignment.Center
    ) {
        // The Canvas is 12.dp smaller than the box to make up for the 6.dp padding on each side.
        Canvas(modifier = Modifier.size(sizeDp - 12.dp)) {
            // For example, with sizeDp = 196.dp the canvas is 184 dp wide, so 25 modules give
            // about 7.36 dp each. Offsets therefore fall on fractional pixels.
            val moduleSize = size.width / totalModules
            for (row in matrix.indices) {
                for (col in matrix[row].indices) {
                    // Only true cells are painted. False cells and the margin stay as the white
                    // box background.
                    if (matrix[row][col]) {
                        // Each square is 0.5 px larger than the step between modules, so
                        // neighbouring squares overlap slightly. This keeps seams from showing
                        // between fractional-width cells.
                        drawRect(
                            color = Color.Black,
                            topLeft = Offset(
                                x = (col + quietZone) * moduleSize,
                                y = (row + quietZone) * moduleSize
                            ),
                            size = Size(moduleSize + 0.5f, moduleSize + 0.5f)
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun VehicleQrDialog(
    vehicleLabel: String,
    qrResponse: EmitirQrVehiculoResponse,
    validatedWebOrigin: String?,
    isMutating: Boolean,
    onRotate: () -> Unit,
    onRevoke: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Rebuilt only when the response or the origin changes. The QR graphic, the visible text, the
    // clipboard and the browser intent all use this same string.
    val shareContent = remember(qrResponse, validatedWebOrigin) {
        QrTokenParser.buildQrShareContent(
            validatedWebOrigin = validatedWebOrigin,
            urlQr = qrResponse.urlQr,
            qrToken = qrResponse.qrToken
        )
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        },
        title = { Text("QR de vehículo · $vehicleLabel") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                QrCodeMatrixView(
                    payload = shareContent,
                    sizeDp = 196.dp
                )
                Text(
                    text = "Token generado una sola vez. Al rotarlo o transferir el vehículo, el QR anterior queda revocado.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = shareContent,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The safe cast means copying does nothing if the clipboard service is
                    // missing, instead of crashing.
                    OutlinedButton(
                        onClick = {
                            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                            clipboard?.setPrimaryClip(ClipData.newPlainText("QR Vehículo", shareContent))
                        },
                        modifier = Modifier.weight(1f)
                    ) { Text("Copiar") }
                    // The browser button appears only when a non-blank validated origin was
                    // supplied. Without one, the dialog offers only copying.
                    if (!validatedWebOrigin.isNullOrBlank()) {
                        OutlinedButton(
                            onClick = {
                                runCatching {
                                    // runCatching swallows any failure from parsing or launching,
                                    // such as no app able to handle the URI, so the tap simply
                                    // does nothing.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(shareContent)))
                                }
                            },
                            modifier = Modifier.weight(1f)
                        ) { Text("Abrir web") }
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both actions stay disabled while isMutating is true, so a second rotate or
                    // revoke can't be sent before the caller clears the flag.
                    OutlinedButton(
                        onClick = onRotate,
                        enabled = !isMutating,
                        modifier = Modifier.weight(1f)
                    ) { Text("Generar nuevo") }
                    Button(
                        onClick = onRevoke,
                        enabled = !isMutating,
                        colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
                        modifier = Modifier.weight(1f)
                    ) { Text("Revocar") }
                }
            }
        }
    )
}

@Composable
internal fun ResolveQrDialog(
    isLoading: Boolean,
    result: ResolverQrVehiculoResponse?,
    error: String?,
    onResolve: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Plain remember keeps the text across recompositions but drops it when the dialog leaves
    // composition.
    var input by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = { onResolve(input) },
                enabled = !isLoading && input.isNotBlank()
            ) {
                ResolveButtonContent(isLoading = isLoading)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar") }
        },
        title = { Text("Resolver QR externo") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Pega el enlace /v#<token> o el token hexadecimal de 64 caracteres del QR.",
                    style = MaterialTheme.typography.bodySmall
                )
                OutlinedTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("QR o token") },
                    singleLine = true
                )
                // The error and the result are shown independently, so both banners appear if the
                // caller supplies both.
                error?.let { ErrorBanner(it) }
                result?.let { resolved ->
                    val resolvedVehicle = resolved.vehiculo
                    // Success needs both the autorizado flag and a vehicle. Any other combination
                    // falls through to the single generic failure message.
                    if (resolved.autorizado && resolvedVehicle != null) {
                        // For example, marca "Toyota", modelo "Corolla" and anio 2015 give the
                        // first line "QR autorizado: Toyota Corolla (2015)". Each later field
                        // starts on its own line.
                        val details = buildString {
                            append("QR autorizado: ${resolvedVehicle.marca} ${resolvedVehicle.modelo}")
                            // The year is optional. When it is null, nothing is added, not even
                            // empty parentheses.
                            resolvedVehicle.anio?.let { append(" ($it)") }
                            append("\nCategoría: ${resolvedVehicle.categoria} · Origen: ${resolvedVehicle.origen}")
                            // A null or blank alias leaves out the whole alias line.
                            resolvedVehicle.alias?.takeIf { it.isNotBlank() }?.let { append("\nAlias: $it") }
                            // esPropietario picks one of two fixed access lines, so the reader can
                            // tell whether access is through ownership or through a workshop
                            // serving the vehicle.
                            append(
                                if (resolvedVehicle.esPropietario) {
                                    "\nAcceso: Propietario"
                                } else {
                                    "\nAcceso: Owner de taller que atiende el vehículo"
                                }
                            )
                        }
                        InfoBanner(details)
                    } else {
                        ErrorBanner("QR no válido, revocado, expirado o sin autorización para tu cuenta.")
                    }
                }
            }
        }
    )
}

/** Content of the resolve button: a small spinner while verifying, otherwise the label. */
@Composable
internal fun ResolveButtonContent(isLoading: Boolean) {
    if (isLoading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text("Verificar")
    }
}
