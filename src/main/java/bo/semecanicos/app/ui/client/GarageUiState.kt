/*
 * Holds vehicle-list UI state as one immutable value, with loading flags, QR dialog data and
 * messages, plus derived views of active vehicles and the current selection.
 */
package bo.semecanicos.app.ui.client

import bo.semecanicos.app.data.remote.EmitirQrVehiculoResponse
import bo.semecanicos.app.data.remote.ResolverQrVehiculoResponse
import bo.semecanicos.app.data.remote.VehiculoDto

data class GarageUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val isIdentifying: Boolean = false,
    val isQrLoading: Boolean = false,
    val vehicles: List<VehiculoDto> = emptyList(),
    val selectedVehicleId: String? = null,
    val showArchived: Boolean = false,
    val activeQrDialogVehicle: VehiculoDto? = null,
    val activeQrResponse: EmitirQrVehiculoResponse? = null,
    val showResolveQrDialog: Boolean = false,
    val resolvedQrResponse: ResolverQrVehiculoResponse? = null,
    val qrError: String? = null,
    val validatedWebOrigin: String? = null,
    val message: String? = null,
    val error: String? = null,
) {
    /**
     * Recomputed on every read, and drops archived vehicles.
     */
    val activeVehicles: List<VehiculoDto>
        get() = vehicles.filterNot { it.archivado }

    /**
     * Falls back to the first active vehicle when the id is null, unknown or archived, and is null
     * only when no active vehicles exist.
     */
    val selectedVehicle: VehiculoDto?
        get() = activeVehicles.firstOrNull { it.id == selectedVehicleId } ?: activeVehicles.firstOrNull()
}
