/*
 * Runs a client's triage-to-booking flow: it loads active workshops, gathers a symptom category
 * and answered facts, sends them to the diagnosis engine and, when a prediagnosis comes back,
 * loads free slots and books one. All screen data lives in a single TriageUiState held in a
 * MutableStateFlow, and every method changes it through copy. Diagnosis and slot requests run in
 * viewModelScope, and two counters let late replies be dropped. A diagnosis needs a selected
 * vehicle and workshop. Slots are loaded after a prediagnosis result, and booking needs a selected
 * slot plus a profile name and phone.
 */
package bo.semecanicos.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.CategoriaSintoma
import bo.semecanicos.app.data.remote.PerfilDto
import bo.semecanicos.app.data.remote.TallerDto
import bo.semecanicos.app.data.remote.TriageMotorResult
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.data.repository.OrderRepository
import bo.semecanicos.app.data.repository.TriageRepository
import bo.semecanicos.app.domain.VehicleValidation
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TriageViewModel(
    private val triageRepository: TriageRepository,
    private val orderRepository: OrderRepository
) : ViewModel() {

    // Secuencia para descartar respuestas de horarios que ya no corresponden al estado actual.
    private var slotRequestSeq = 0

    // Igual para diagnósticos: una respuesta del motor que llega tras un cambio se descarta.
    private var diagnosisRequestSeq = 0

    /**
     * Single source of truth for the screen. Every change goes through update, so each copy starts
     * from the latest value even when coroutines finish in any order.
     */
    private val _state = MutableStateFlow(TriageUiState())
    val state: StateFlow<TriageUiState> = _state.asStateFlow()

    /**
     * Both fetches run one after the other in the same coroutine. A failed workshop fetch sets an
     * error but does not stop the active-order count. A failed count leaves the previous
     * activeScheduledCount unchanged, with no error.
     */
    fun loadInitialData() {
        viewModelScope.launch {
            triageRepository.fetchActiveWorkshops()
                .onSuccess { workshops ->
                    _state.update { state ->
                        val preservedId = state.selectedWorkshopId
                        // Keeps the current selection only if it still exists. Example: selected
                        // "t2" with fetched ids [t1, t2] keeps t2. With [t1, t3] it falls back to
                        // t1. An empty list gives null.
                        val workshopId = when {
                            preservedId != null && workshops.any { it.id == preservedId } -> preservedId
                            else -> workshops.firstOrNull()?.id
                        }

                        state.copy(
                            workshops = workshops,
                            selectedWorkshopId = workshopId
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(error = error.message ?: "No se pudieron cargar los talleres.") }
                }

            orderRepository.countActiveScheduledOrders()
                .onSuccess { count ->
                    _state.update { it.copy(activeScheduledCount = count) }
                }
        }
    }

    /** Resetea el flujo completo al cambiar de taller para evitar mezclar datos entre talleres. */
    fun selectWorkshop(id: String) {
        // Reselecting the same workshop is a no-op, so its facts and slots survive. A new id
        // clears them but keeps the category, free note, date and pendingOperationId.
        if (id == _state.value.selectedWorkshopId) return
        slotRequestSeq += 1
        diagnosisRequestSeq += 1
        _state.update {
            it.copy(
                selectedWorkshopId = id,
                hechos = emptyMap(),
                motorResult = null,
                availableSlots = emptyList(),
                isLoading = false,
                isLoadingSlots = false,
                selectedSlotIso = null,
                bookedResult = null,
                bookedOrderIdForHistory = null,
                error = null
            )
        }
    }

    /**
     * Selecciona el síntoma e inicia el triaje.
     * Cambiar de síntoma genera un nuevo pendingOperationId para no reutilizar la idempotencia previa.
     */
    fun selectCategoria(categoria: CategoriaSintoma) {
        // Skips the reset only when this category is already chosen and has a result. Choosing it
        // again before any result still clears facts and issues a new operation id.
        if (categoria == _state.value.selectedCategoria && _state.value.motorResult != null) return
        // Bumping the sequences discards slot and diagnosis responses still in flight for the
        // previous symptom.
        slotRequestSeq += 1
        diagnosisRequestSeq += 1
        _state.update {
            it.copy(
                selectedCategoria = categoria,
                categoriaConfirmada = true,
                hechos = emptyMap(),
                motorResult = null,
                availableSlots = emptyList(),
                isLoading = false,
                isLoadingSlots = false,
                selectedSlotIso = null,
                pendingOperationId = UUID.randomUUID().toString(),
                bookedResult = null,
                bookedOrderIdForHistory = null,
                error = null
            )
        }
    }

    /**
     * Unlike resetTriage, this keeps notaLibre and selectedCategoria. Only confirmation, facts,
     * result, slots and booking data are cleared.
     */
    fun cambiarProblema() {
        slotRequestSeq += 1
        diagnosisRequestSeq += 1
        _state.update {
            it.copy(
                categoriaConfirmada = false,
                hechos = emptyMap(),
                motorResult = null,
                availableSlots = emptyList(),
                isLoading = false,
                isLoadingSlots = false,
                selectedSlotIso = null,
                pendingOperationId = UUID.randomUUID().toString(),
                bookedResult = null,
                bookedOrderIdForHistory = null,
                error = null
            )
        }
    }

    fun updateNotaLibre(nota: String) {
        _state.update { it.copy(notaLibre = nota) }
    }

    /** Valida precondiciones solo para mostrar mensajes claros antes de llamar al motor. */
    fun startOrContinueTriage(vehicle: VehiculoDto?) {
        // Vehicle is checked before workshop, so at most one message is shown. The first call
        // sends whatever hechos are stored, which is an empty map after a category change or
        // reset.
        val workshop = _state.value.selectedWorkshop
        if (vehicle == null) {
            _state.update { it.copy(error = "Selecciona o registra un vehículo primero.") }
            return
        }
        if (workshop == null) {
            _state.update { it.copy(error = "No hay taller activo disponible.") }
            return
        }
        callDiagnostic(workshop.id, vehicle.id, _state.value.hechos)
    }

    /** Toda respuesta guardada dispara una nueva llamada al motor. */
    fun answerQuestion(vehicle: VehiculoDto?, factId: String, value: Any) {
        // Unlike startOrContinueTriage, a missing workshop or vehicle makes this return silently
        // with no error message.
        val workshop = _state.value.selectedWorkshop ?: return
        vehicle ?: return
        // A copy is built so that an existing answer for the same factId is overwritten. The facts
        // are saved before the call, so the answer stays in state even if the engine call fails.
        val nextFacts = _state.value.hechos.toMutableMap()
        nextFacts[factId] = value
        _state.update { it.copy(hechos = nextFacts) }
        callDiagnostic(workshop.id, vehicle.id, nextFacts)
    }

    /** Resolución deliberada: limpiamos todos los facts conflictivos y dejamos solo lo confirmado. */
    fun resolveContradictionByClearingFacts(vehicle: VehiculoDto?, conflictingFacts: List<String>) {
        val workshop = _state.value.selectedWorkshop ?: return
        vehicle ?: return
        val nextFacts = _state.value.hechos.toMutableMap()
        // Ids that are not present are ignored. The cleared error lets the new engine call show
        // its own outcome.
        conflictingFacts.forEach { factId -> nextFacts.remove(factId) }
        _state.update { it.copy(hechos = nextFacts, error = null) }
        callDiagnostic(workshop.id, vehicle.id, nextFacts)
    }

    private fun callDiagnostic(tallerId: String, vehiculoId: String, hechos: Map<String, Any>) {
        // Category and note are read when the call is made, but facts come from the caller. The
        // caller may already hold the map it just wrote, so there is no need to re-read state.
        val categoria = _state.value.selectedCategoria
        val notaLibre = _state.value.notaLibre
        // As with slots, a newer diagnosis or a change of workshop, symptom or reset marks this
        // response stale, and it is then dropped.
        val requestId = ++diagnosisRequestSeq
        viewModelScope.launch {
            // Set inside the coroutine, so a request dropped as stale later leaves isLoading as
            // the newer request or the reset sets it. Any earlier booking confirmation is hidden
            // while a new diagnosis runs.
            _state.update { it.copy(isLoading = true, error = null, bookedResult = null) }
            triageRepository.diagnosticar(
                tallerId,
                vehiculoId,
                categoria.code,
                hechos,
                notaLibre.takeIf { it.isNotBlank() }
            ).onSuccess { result ->
                if (requestId != diagnosisRequestSeq) return@onSuccess
                // Each accepted result issues a fresh pendingOperationId, so a booking made after
                // a changed diagnosis does not reuse the previous operation id.
                _state.update {
                    it.copy(
                        motorResult = result,
                        isLoading = false,
                        pendingOperationId = UUID.randomUUID().toString()
                    )
                }
                // Other result kinds load no slots, and they leave availableSlots as they already
                // are.
                if (result is TriageMotorResult.Prediagnostico) {
                    // Prediagnóstico sí se puede agendar; cargamos slots sólo para esta duración real.
                    loadAvailableSlots(result.data.duracionCitaMinutos)
                }
            }.onFailure { error ->
                if (requestId != diagnosisRequestSeq) return@onFailure
                // Keeps the previous motorResult on failure. Only the loading flag and the message
                // change.
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = error.message ?: "Error al consultar el motor de triaje."
                    )
                }
            }
        }
    }

    /** Cambiar la fecha descarta el slot elegido y consulta disponibilidad para la nueva fecha. */
    fun selectBookingDate(date: LocalDate, duracionMin: Int) {
        // The date is stored first because loadAvailableSlots reads selectedDate from state, not
        // from a parameter.
        _state.update { it.copy(selectedDate = date, selectedSlotIso = null) }
        loadAvailableSlots(duracionMin)
    }

    fun loadAvailableSlots(duracionMin: Int) {
        val workshop = _state.value.selectedWorkshop ?: return
        // LocalDate.toString gives the ISO year-month-day form sent to the repository.
        val fecha = _state.value.selectedDate.toString()
        // Pre-incrementing claims a new request number, so any later bump (another load, or a
        // change of workshop, symptom or reset) marks this response stale. Both success and
        // failure are then dropped, leaving isLoadingSlots to the newer request or the reset.
        val requestId = ++slotRequestSeq
        viewModelScope.launch {
            _state.update { it.copy(isLoadingSlots = true, error = null) }
            triageRepository.fetchAvailableSlots(workshop.id, fecha, duracionMin)
                .onSuccess { slots ->
                    // Llegó tarde: ignoramos la respuesta si durante el fetch cambió taller/fecha.
                    if (requestId != slotRequestSeq) return@onSuccess
                    // Drops slots starting less than 30 minutes from now, as judged by
                    // BoliviaFormatters.
                    val futuros = slots.filter { BoliviaFormatters.isSlotAtLeast30MinutesFuture(it) }
                    // A chosen slot survives a reload only if it is still offered and still far
                    // enough ahead. Otherwise the selection is cleared.
                    val keptSlot = _state.value.selectedSlotIso?.takeIf { it in futuros }
                    _state.update {
                        it.copy(
                            availableSlots = futuros,
                            isLoadingSlots = false,
                            selectedSlotIso = keptSlot
                        )
                    }
                }
                .onFailure { error ->
                    if (requestId != slotRequestSeq) return@onFailure
                    // The slot list is emptied on failure, but selectedSlotIso is left as it was.
                    _state.update {
                        it.copy(
                            isLoadingSlots = false,
                            error = error.message ?: "No se pudieron consultar los horarios.",
                            availableSlots = emptyList()
                        )
                    }
                }
        }
    }

    fun selectSlot(slotIso: String) {
        // Only slots from the last accepted load can be chosen. Anything else is ignored silently.
        if (slotIso !in _state.value.availableSlots) return
        // Picking a slot issues a new operation id, so booking a different slot does not reuse the
        // id of an earlier attempt.
        _state.update {
            it.copy(
                selectedSlotIso = slotIso,
                pendingOperationId = UUID.randomUUID().toString(),
                error = null
            )
        }
    }

    fun bookAppointment(vehicle: VehiculoDto?, perfil: PerfilDto?) {
        val workshop = _state.value.selectedWorkshop
        val slot = _state.value.selectedSlotIso
        // Checks run in this order and stop at the first failure: selection, then profile, then
        // the appointment limit.
        if (vehicle == null || workshop == null || slot == null) {
            _state.update { it.copy(error = "Selecciona vehículo, taller y horario disponible.") }
            return
        }
        // A null perfil makes both safe calls null, and isNullOrBlank is true for null, so a
        // missing profile is rejected like a blank one.
        if (perfil?.nombre.isNullOrBlank() || perfil?.telefono.isNullOrBlank()) {
            _state.update {
                it.copy(error = "Completa tu nombre y teléfono boliviano (+591) en la pestaña Perfil antes de agendar.")
            }
            return
        }

        // Uses the locally held count. Example: with 3 active and a limit of 3, 3 >= 3 blocks the
        // booking.
        if (_state.value.activeScheduledCount >= VehicleValidation.MAX_ACTIVE_APPOINTMENTS) {
            _state.update { it.copy(error = "Ya alcanzaste el máximo de 3 citas AGENDADO activas.") }
            return
        }

        // Captured before launch, so a retry for the same selection sends the same operationId
        // until a slot, category, result or reset replaces it.
        val operationId = _state.value.pendingOperationId
        viewModelScope.launch {
            _state.update { it.copy(isBooking = true, error = null) }
            // Category, facts and note are read inside the coroutine, after isBooking is set, not
            // when the method was called.
            triageRepository.agendar(
                workshop.id,
                vehicle.id,
                _state.value.selectedCategoria.code,
                _state.value.hechos,
                _state.value.notaLibre.takeIf { it.isNotBlank() },
                slot,
                operationId
            ).onSuccess { response ->
                _state.update {
                    // The count is raised locally, not fetched again, so later limit checks see
                    // the new booking. bookedOrderIdForHistory acts as a one-shot navigation
                    // signal.
                    it.copy(
                        isBooking = false,
                        activeScheduledCount = it.activeScheduledCount + 1,
                        bookedResult = response,
                        bookedOrderIdForHistory = response.ordenId
                    )
                }
            }.onFailure { error ->
                _state.update {
                    it.copy(
                        isBooking = false,
                        error = error.message ?: "No se pudo confirmar la cita."
                    )
                }
            }
        }
    }

    /**
     * Clears only the navigation signal. bookedResult stays, so the confirmation can still be
     * shown.
     */
    fun consumeBookingNavigation() {
        _state.update { it.copy(bookedOrderIdForHistory = null) }
    }

    /**
     * Clears the free note too, but keeps the workshop, category, date and activeScheduledCount.
     */
    fun resetTriage() {
        slotRequestSeq += 1
        diagnosisRequestSeq += 1
        _state.update {
            it.copy(
                categoriaConfirmada = false,
                notaLibre = "",
                hechos = emptyMap(),
                motorResult = null,
                availableSlots = emptyList(),
                isLoading = false,
                isLoadingSlots = false,
                selectedSlotIso = null,
                pendingOperationId = UUID.randomUUID().toString(),
                bookedResult = null,
                bookedOrderIdForHistory = null,
                error = null
            )
        }
    }

    /**
     * Builds the view model from the repositories held by the app. The cast is unchecked, and
     * modelClass is not inspected.
     */
    class Factory(private val app: SemecanicosApp) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return TriageViewModel(
                triageRepository = app.triageRepository,
                orderRepository = app.orderRepository
            ) as T
        }
    }
}
