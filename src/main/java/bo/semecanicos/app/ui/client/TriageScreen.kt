/*
 * Renders the whole triage flow from one TriageViewModel state. Each section appears or hides by a
 * state field, and every tap is forwarded to the view model together with the vehicle, which may
 * be null. The category chips give way to a summary once categoriaConfirmada is true, after which
 * the start button drives the engine. motorResult then selects a question card, a contradiction
 * notice or the prediagnostic with its booking controls. The booking confirmation is drawn after
 * all of that whenever bookedResult is set, whatever motorResult holds.
 */
package bo.semecanicos.app.ui.client

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.CategoriaSintoma
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.data.remote.TriageMotorResult
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.domain.ClientResultFormatter
import bo.semecanicos.app.domain.WhatsAppLinkBuilder
import bo.semecanicos.app.ui.components.ErrorBanner
import bo.semecanicos.app.ui.components.InfoBanner
import bo.semecanicos.app.ui.components.UrgencyCard
import bo.semecanicos.app.ui.theme.DangerRed

// Triaje del cliente: taller, síntoma, preguntas del motor, prediagnóstico y reserva de cita.
// El vehículo es el seleccionado en el garaje.
@Composable
fun TriageScreen(
    viewModel: TriageViewModel,
    vehicle: VehiculoDto?,
    perfil: PerfilDto,
    onGoToHistory: () -> Unit
) {
    // Collected as Compose state, so each new value from the view model recomposes the screen.
    val state by viewModel.state.collectAsState()
    // Used only to launch the WhatsApp intent from the critical-result button.
    val context = LocalContext.current

    // Keyed on Unit, so loadInitialData runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.loadInitialData() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Triaje", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        // With no vehicle the prompt is shown, but the buttons below stay enabled and pass null to
        // the view model.
        Text(
            vehicle?.displayTitle() ?: "Registra o elige un vehículo en Mi garaje.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // Drawn with the message only; unlike on the sign-in form, no onDismiss callback is
        // passed.
        state.error?.let { ErrorBanner(it) }

        // Taller
        if (state.workshops.isNotEmpty()) {
            Text("Taller", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection is matched by id rather than by object, so the chip stays highlighted
                // after the list is reloaded with new instances.
                state.workshops.forEach { taller ->
                    FilterChip(
                        selected = taller.id == state.selectedWorkshop?.id,
                        onClick = { viewModel.selectWorkshop(taller.id) },
                        label = { Text(taller.nombre) }
                    )
                }
            }
        }

        // Síntoma y nota libre
        if (!state.categoriaConfirmada) {
            // Every CategoriaSintoma entry is offered as a chip, highlighted by equality with
            // selectedCategoria.
            Text("¿Qué problema tiene tu vehículo?", fontWeight = FontWeight.SemiBold)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CategoriaSintoma.entries.forEach { categoria ->
                    FilterChip(
                        selected = categoria == state.selectedCategoria,
                        onClick = { viewModel.selectCategoria(categoria) },
                        label = { Text(categoria.label) }
                    )
                }
            }
        } else {
            // This row replaces the chips while categoriaConfirmada is true.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Problema: ${state.selectedCategoria.label}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                TextButton(onClick = { viewModel.cambiarProblema() }) { Text("Cambiar problema") }
            }
        }
        // The note stays editable at every stage; its text lives in the view model, not here.
        OutlinedTextField(
            value = state.notaLibre,
            onValueChange = { viewModel.updateNotaLibre(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Describe el problema (opcional)") }
        )
        // Shown from confirmation until a prediagnostic arrives. It reads Iniciar triaje while
        // motorResult is null and Continuar after a question or contradiction, and it is disabled
        // while loading so a second call cannot start.
        if (state.categoriaConfirmada && state.motorResult !is TriageMotorResult.Prediagnostico) {
            Button(
                onClick = { viewModel.startOrContinueTriage(vehicle) },
                enabled = !state.isLoading,
                modifier = Modifier.heightIn(min = 48.dp)
            ) { Text(if (state.motorResult == null) "Iniciar triaje" else "Continuar") }
        }
        // Drawn above whichever result card is showing, not in place of it.
        if (state.isLoading) CircularProgressIndicator()

        when (val result = state.motorResult) {
            is TriageMotorResult.Pregunta -> Card(Modifier.fillMaxWidth()) {
                val data = result.data
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // preguntasRespondidas counts answered questions, so 2 answered with
                    // maxPreguntas 8 reads Pregunta 3 de 8.
                    Text(
                        "Pregunta ${data.preguntasRespondidas + 1} de ${data.maxPreguntas}",
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(data.pregunta.texto, fontWeight = FontWeight.SemiBold)
                    // Each option sends the question id and the option's valor, not its label. The
                    // buttons are disabled while loading, so only one answer is in flight.
                    data.pregunta.opciones.forEach { opcion ->
                        OutlinedButton(
                            onClick = { viewModel.answerQuestion(vehicle, data.pregunta.id, opcion.valor) },
                            enabled = !state.isLoading,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(opcion.etiqueta) }
                    }
                    if (data.porque.isNotBlank()) {
                        Text("¿Por qué preguntamos? ${data.porque}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            is TriageMotorResult.Contradiccion -> {
                val data = result.data
                // The critical alerts are still shown while the conflict stands.
                ErrorBanner(data.contradiccion.mensaje)
                data.alertasCriticas.forEach { alerta ->
                    UrgencyCard(urgencia = alerta.urgencia, text = "${alerta.nombre}. ${alerta.recomendacion}")
                }
                // Sends the conflicting hechos to resolveContradictionByClearingFacts together
                // with the current vehicle.
                Button(
                    onClick = { viewModel.resolveContradictionByClearingFacts(vehicle, data.contradiccion.hechos) },
                    enabled = !state.isLoading
                ) { Text("Corregir respuestas en conflicto") }
            }

            is TriageMotorResult.Prediagnostico -> {
                val data = result.data
                // The texts come from ClientResultFormatter; only urgencia and duracionCitaMinutos
                // are read straight from data.
                val view = ClientResultFormatter.build(data)
                Text(view.titulo, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                UrgencyCard(urgencia = data.urgencia, text = view.encabezadoUrgencia)
                view.avisoConduccion?.let { ErrorBanner(it) }
                view.advertenciaSeguridad?.let { ErrorBanner(it) }
                val workshop = state.selectedWorkshop
                val phone = workshop?.telefonoWhatsapp
                // All three conditions are needed: a critical result, a selected workshop and a
                // non-blank WhatsApp number. Otherwise no button is drawn.
                if (view.esCritico && workshop != null && !phone.isNullOrBlank()) {
                    // A failed link build does nothing, and startActivity sits inside runCatching,
                    // so a device with no app for the link shows no error.
                    Button(
                        onClick = {
                            WhatsAppLinkBuilder.buildUrgentContactUriString(phone, workshop.nombre)
                                .onSuccess { uri ->
                                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) }
                                }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = DangerRed),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                    ) { Text("Contactar al taller por WhatsApp") }
                }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(view.recomendacion)
                        if (view.alternativas.isNotEmpty()) {
                            Text("También podría ser: ${view.alternativas.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                        }
                        if (view.servicios.isNotEmpty()) {
                            Text("Servicios probables: ${view.servicios.joinToString(", ")}", style = MaterialTheme.typography.bodySmall)
                        }
                        // When rangoExiste is false, rangoTexto is shown alone, without the Costo
                        // estimado prefix.
                        Text(
                            if (view.rangoExiste) "Costo estimado: ${view.rangoTexto}" else view.rangoTexto,
                            fontWeight = FontWeight.SemiBold
                        )
                        view.duracionTexto?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        view.explicacion.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                        if (view.avisoLegal.isNotBlank()) {
                            Text(view.avisoLegal, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }

                // Reserva: próximos días, horarios disponibles y confirmación.
                Text("Agendar revisión", fontWeight = FontWeight.SemiBold)
                // Today comes from BoliviaFormatters.todayLaPaz and is read again on every
                // recomposition.
                val today = BoliviaFormatters.todayLaPaz()
                // Shows seven chips, from today to today plus six days, labelled day/month without
                // padding. Starting from 28 February, they read 28/2, 1/3 and so on up to 6/3.
                // Each chip passes this prediagnostic's duracionCitaMinutos along with the date.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (0L..6L).map { today.plusDays(it) }.forEach { date ->
                        FilterChip(
                            selected = date == state.selectedDate,
                            onClick = { viewModel.selectBookingDate(date, data.duracionCitaMinutos) },
                            label = { Text("${date.dayOfMonth}/${date.monthValue}") }
                        )
                    }
                }
                // When not loading and the list is empty, the no-slots text is shown, even before
                // any date has been picked if the list is still empty.
                if (state.isLoadingSlots) {
                    CircularProgressIndicator()
                } else if (state.availableSlots.isEmpty()) {
                    Text("No hay horarios disponibles para esta fecha.", style = MaterialTheme.typography.bodySmall)
                } else {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Slot strings are matched against selectedSlotIso and labelled through
                        // formatLaPazTime.
                        state.availableSlots.forEach { slot ->
                            FilterChip(
                                selected = slot == state.selectedSlotIso,
                                onClick = { viewModel.selectSlot(slot) },
                                label = { Text(BoliviaFormatters.formatLaPazTime(slot)) }
                            )
                        }
                    }
                }
                // Enabled only when a slot is chosen and no booking is in progress; vehicle and
                // perfil go to bookAppointment.
                Button(
                    onClick = { viewModel.bookAppointment(vehicle, perfil) },
                    enabled = state.selectedSlotIso != null && !state.isBooking,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)
                ) { Text(if (state.isBooking) "Agendando…" else "Agendar") }
            }

            // Nothing is drawn here before the triage starts.
            null -> Unit
        }

        // This sits outside the when, so the confirmation stays visible whatever motorResult
        // holds. A missing order number shows as -.
        state.bookedResult?.let { booked ->
            InfoBanner(
                "Cita agendada: orden #${booked.numero ?: "-"} · " +
                    BoliviaFormatters.formatLaPazDateTime(booked.fechaCita)
            )
            if (state.bookedOrderIdForHistory != null) {
                // consumeBookingNavigation is called before onGoToHistory, while this screen is
                // still composed.
                OutlinedButton(onClick = {
                    viewModel.consumeBookingNavigation()
                    onGoToHistory()
                }) { Text("Ver en historial") }
            }
        }

        // Offered as soon as a category is confirmed or any engine result exists.
        if (state.motorResult != null || state.categoriaConfirmada) {
            TextButton(onClick = { viewModel.resetTriage() }) { Text("Reiniciar triaje") }
        }
    }
}
