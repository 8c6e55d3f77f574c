/*
 * Keeps the garage screen's state in a single StateFlow and turns each user action into a
 * repository call launched in viewModelScope. Each async action first raises a busy flag
 * (isLoading, isIdentifying, isSaving or isQrLoading) and clears stale text. When the call
 * finishes, it lowers the flag and stores either the result or an error string with a Spanish
 * fallback. Saving and archiving then call loadVehicles, so the list and the selection follow the
 * server. The QR part runs two separate dialogs: the owner dialog, driven by activeQrDialogVehicle
 * and activeQrResponse, and the resolve dialog, driven by showResolveQrDialog, whose failures go
 * to qrError.
 */
package bo.semecanicos.app.ui.client

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.config.AppConfig
import bo.semecanicos.app.data.remote.IdentificarVehiculoResponseDto
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.data.repository.GarageRepository
import bo.semecanicos.app.domain.VehicleValidation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class GarageViewModel(
    private val appConfig: AppConfig,
    private val garageRepository: GarageRepository
) : ViewModel() {

    /**
     * validatedWebOrigin is set once from the config. No method here changes it, because every
     * later copy carries it over unchanged.
     */
    private val _state = MutableStateFlow(GarageUiState(validatedWebOrigin = appConfig.validatedWebOrigin))
    val state: StateFlow<GarageUiState> = _state.asStateFlow()

    fun loadVehicles() {
        viewModelScope.launch {
            // Clearing error first keeps an earlier failure from showing alongside the new
            // load.
            _state.update { it.copy(isLoading = true, error = null) }
            // The fetch includes archived vehicles, so vehicles holds both kinds. Only the choice
            // of selection filters on archivado.
            garageRepository.fetchVehicles(includeArchived = true)
                .onSuccess { list ->
                    _state.update { state ->
                        val activeVehicles = list.filterNot { it.archivado }
                        // Keep the current selection only while it is still an active vehicle
                        val selected = state.selectedVehicleId?.takeIf { id -> activeVehicles.any { it.id == id } }
                            ?: activeVehicles.firstOrNull()?.id
                        // Example: the selected id B has just been archived and the active list is
                        // [A, C]. B fails the takeIf check, so selectedVehicleId becomes A. With
                        // no active vehicles it becomes null.
                        state.copy(isLoading = false, vehicles = list, selectedVehicleId = selected)
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isLoading = false, error = error.message ?: "No se pudieron cargar los vehículos.") }
                }
        }
    }

    fun selectVehicle(vehicleId: String) {
        // The id is not checked against the list here. The next loadVehicles replaces it with the
        // first active vehicle if it is not active.
        _state.update { it.copy(selectedVehicleId = vehicleId) }
    }

    /**
     * onIdentified gets the response on success or null on failure. It is called after the state
     * update, so the callback already sees isIdentifying false.
     */
    fun identifyVehicle(texto: String, onIdentified: (IdentificarVehiculoResponseDto?) -> Unit = {}) {
        viewModelScope.launch {
            _state.update { it.copy(isIdentifying = true, error = null) }
            garageRepository.identificarVehiculo(texto)
                .onSuccess {
                    _state.update { state -> state.copy(isIdentifying = false) }
                    onIdentified(it)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(isIdentifying = false, error = error.message ?: "No se pudieron completar los datos. Escribe el vehículo a mano.")
                    }
                    onIdentified(null)
                }
        }
    }

    fun toggleShowArchived() {
        _state.update { it.copy(showArchived = !it.showArchived) }
    }

    fun saveVehicle(
        editingVehicle: VehiculoDto?,
        marca: String,
        modelo: String,
        anioText: String,
        anioAproximado: Boolean,
        categoria: String,
        origen: String,
        alias: String,
        placa: String,
        onSaved: () -> Unit
    ) {
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, message = null, error = null) }
            // The count is read after the busy update, from the current snapshot. Only
            // createVehicle receives it; updateVehicle does not.
            val activeCount = _state.value.activeVehicles.size
            val result = if (editingVehicle == null) {
                garageRepository.createVehicle(marca, modelo, anioText, anioAproximado, categoria, origen, alias, placa, activeCount)
            } else {
                garageRepository.updateVehicle(editingVehicle.id, marca, modelo, anioText, anioAproximado, categoria, origen, alias, placa)
            }
            result
                .onSuccess { saved ->
                    val invalidated = editingVehicle?.let {
                        // Only edits can invalidate the mechanic's confirmation, and a new vehicle
                        // falls to false. A vehicle counts as confirmed when
                        // clasificacionConfirmadaPor is non-blank. The old categoria and origen
                        // are compared with the submitted strings.
                        VehicleValidation.willInvalidateMechanicConfirmation(
                            wasConfirmedByMechanic = !it.clasificacionConfirmadaPor.isNullOrBlank(),
                            previousCategoria = it.categoria,
                            previousOrigen = it.origen,
                            newCategoria = categoria,
                            newOrigen = origen
                        )
                    } ?: false
                    _state.update {
                        it.copy(
                            isSaving = false,
                            selectedVehicleId = saved.id,
                            message = if (invalidated) {
                                "Vehículo guardado. Al cambiar categoría u origen, el taller deberá reconfirmar la clasificación."
                            } else {
                                "Vehículo guardado correctamente."
                            }
                        )
                    }
                    // The reload keeps saved.id selected only if it is still a non-archived
                    // vehicle. It clears error but not message, so the save message
                    // survives the refresh.
                    loadVehicles()
                    // loadVehicles only launches a new coroutine, so onSaved runs before the
                    // reload finishes and may see the list as it was before the save.
                    onSaved()
                }
                .onFailure { error ->
                    _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo guardar el vehículo.") }
                }
        }
    }

    fun setArchived(vehicle: VehiculoDto, archivado: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(isSaving = true, message = null, error = null) }
            val activeCount = _state.value.activeVehicles.size
            // As in saveVehicle, the active count comes from the state before the change, not
            // after it.
            garageRepository.setArchived(vehicle.id, archivado, activeCount)
                .onSuccess {
                    _state.update {
                        it.copy(
                            isSaving = false,
                            message = if (archivado) "Vehículo archivado (su QR fue revocado)." else "Vehículo reactivado."
                        )
                    }
                    // The reload clears error but keeps this message. If the archived vehicle was
                    // the selected one, selection moves to the first remaining active vehicle.
                    loadVehicles()
                }
                .onFailure { error ->
                    _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo actualizar el estado del vehículo.") }
                }
        }
    }

    // QR OWNER

    fun openAndEmitQr(vehicle: VehiculoDto) {
        viewModelScope.launch {
            // isQrLoading is shared by emit, revoke and resolve, so one busy flag covers all
            // three.
            _state.update { it.copy(isQrLoading = true, message = null, error = null) }
            // The dialog vehicle and the response are stored together in one update, so they are
            // set only when emission succeeds. A failure leaves any earlier pair untouched.
            garageRepository.emitirQrVehiculo(vehicle.id)
                .onSuccess { response ->
                    _state.update {
                        it.copy(
                            isQrLoading = false,
                            activeQrDialogVehicle = vehicle,
                            activeQrResponse = response
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isQrLoading = false, error = error.message ?: "No se pudo emitir el QR.") }
                }
        }
    }

    fun revokeActiveQr() {
        // With no vehicle in the owner dialog, the call returns without launching anything or
        // touching the busy flag.
        val vehicle = _state.value.activeQrDialogVehicle ?: return
        viewModelScope.launch {
            // Unlike emit, message is not cleared here; it is replaced only on success.
            _state.update { it.copy(isQrLoading = true, error = null) }
            garageRepository.revocarQrVehiculo(vehicle.id)
                .onSuccess { response ->
                    _state.update {
                        // On success, nulling both QR fields closes the owner dialog, and the
                        // message reports how many identifiers the server revoked.
                        it.copy(
                            isQrLoading = false,
                            activeQrDialogVehicle = null,
                            activeQrResponse = null,
                            message = "QR revocado (${response.revocados} identificador(es) invalidado(s))."
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(isQrLoading = false, error = error.message ?: "No se pudo revocar el QR.") }
                }
        }
    }

    fun dismissQrDialog() {
        _state.update { it.copy(activeQrDialogVehicle = null, activeQrResponse = null) }
    }

    // QR OWNER CHECK

    fun openResolveQrDialog() {
        // Opening resets the previous result and qrError, so the dialog starts empty even after an
        // earlier check.
        _state.update { it.copy(showResolveQrDialog = true, resolvedQrResponse = null, qrError = null) }
    }

    fun dismissResolveQrDialog() {
        _state.update { it.copy(showResolveQrDialog = false, resolvedQrResponse = null, qrError = null) }
    }

    fun resolveQr(rawTokenOrUrl: String) {
        viewModelScope.launch {
            // Resolve failures go to qrError, not error, so they stay inside the
            // resolve dialog.
            _state.update { it.copy(isQrLoading = true, resolvedQrResponse = null, qrError = null) }
            garageRepository.resolverQrVehiculo(rawTokenOrUrl)
                .onSuccess { response ->
                    _state.update { it.copy(isQrLoading = false, resolvedQrResponse = response) }
                }
                .onFailure { error ->
                    _state.update { it.copy(isQrLoading = false, qrError = error.message ?: "Error al verificar QR.") }
                }
        }
    }

    fun clearMessages() {
        // qrError is not touched, so a resolve error stays until the resolve dialog is reopened,
        // dismissed or retried.
        _state.update { it.copy(message = null, error = null) }
    }

    class Factory(private val app: SemecanicosApp) : ViewModelProvider.Factory {
        /**
         * create ignores modelClass and always builds a GarageViewModel, so the unchecked cast
         * holds only when this class is the one requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Both dependencies come from the application object, so every instance built by this
            // factory shares the app's config and repository.
            return GarageViewModel(app.appConfig, app.garageRepository) as T
        }
    }
}
