/*
 * Holds an immutable snapshot of the triage screen: the workshop choice, symptom category, free
 * note and collected facts, the engine result, the date and slot picked for booking, loading flags
 * and any error. Its only logic is the derived selected workshop, which is null only when the
 * workshop list is empty.
 */
package bo.semecanicos.app.ui.client

import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.CategoriaSintoma
import bo.semecanicos.app.data.remote.TallerDto
import bo.semecanicos.app.data.remote.TriageAgendarResponse
import bo.semecanicos.app.data.remote.TriageMotorResult
import java.time.LocalDate
import java.util.UUID

/**
 * Default values are evaluated on each constructor call, so every new instance gets today's La Paz
 * date and a fresh random pendingOperationId, while copy() reuses the current values and keeps
 * both stable across state updates.
 */
data class TriageUiState(
    val workshops: List<TallerDto> = emptyList(),
    val selectedWorkshopId: String? = null,
    val selectedCategoria: CategoriaSintoma = CategoriaSintoma.FRENOS,
    val categoriaConfirmada: Boolean = false,
    val notaLibre: String = "",
    val hechos: Map<String, Any> = emptyMap(),
    val motorResult: TriageMotorResult? = null,
    val isLoading: Boolean = false,
    val selectedDate: LocalDate = BoliviaFormatters.todayLaPaz(),
    val availableSlots: List<String> = emptyList(),
    val selectedSlotIso: String? = null,
    val isLoadingSlots: Boolean = false,
    val isBooking: Boolean = false,
    val activeScheduledCount: Int = 0,
    val pendingOperationId: String = UUID.randomUUID().toString(),
    val bookedResult: TriageAgendarResponse? = null,
    val bookedOrderIdForHistory: String? = null,
    val error: String? = null,
) {
    /** The workshop matching [selectedWorkshopId], falling back to the first one. */
    val selectedWorkshop: TallerDto?
        get() = workshops.firstOrNull { it.id == selectedWorkshopId } ?: workshops.firstOrNull()
}
