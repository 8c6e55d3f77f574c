/*
 * Drives the catalog screen through one StateFlow of CatalogUiState. loadCatalog first resolves
 * the mechanic's workshop, then fetches that workshop's catalog, and records the workshop id.
 * saveItem depends on that stored id, so a successful workshop lookup must come before any save.
 * After a successful save it converts nothing further but triggers a fresh load so the list
 * reflects the change.
 */
package bo.semecanicos.app.ui.mechanic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.repository.MechanicRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CatalogViewModel(
    private val mechanicRepository: MechanicRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(CatalogUiState())
    val state: StateFlow<CatalogUiState> = _state.asStateFlow()

    fun loadCatalog() {
        viewModelScope.launch {
            // Only the error is cleared here; any earlier message and the old items stay visible
            // while loading.
            _state.update { it.copy(isLoading = true, error = null) }
            // The catalog fetch runs only after the workshop lookup succeeds; if the lookup fails,
            // tallerId keeps its previous value.
            mechanicRepository.fetchMyWorkshop().fold(
                onSuccess = { taller ->
                    mechanicRepository.fetchCatalog(taller.id).fold(
                        onSuccess = { items ->
                            _state.update { it.copy(isLoading = false, tallerId = taller.id, items = items) }
                        },
                        onFailure = { error ->
                            _state.update { it.copy(isLoading = false, tallerId = taller.id, error = error.message ?: "No se pudo cargar el catálogo.") }
                        },
                    )
                },
                onFailure = { error ->
                    _state.update { it.copy(isLoading = false, error = error.message ?: "No se pudo obtener tu taller.") }
                },
            )
        }
    }

    fun saveItem(
        existingId: String?,
        codigo: String,
        nombre: String,
        manoObraMin: String,
        manoObraMax: String,
        repuestoMin: String,
        repuestoMax: String,
        repuestoPendiente: Boolean,
        duracionMin: String,
        activo: Boolean,
        onSaved: () -> Unit,
    ) {
        // Without a workshop id from a prior load, the save is dropped silently and no state
        // changes.
        val tallerId = _state.value.tallerId ?: return
        viewModelScope.launch {
            // Clearing both texts leaves only this save's outcome on screen.
            _state.update { it.copy(isSaving = true, message = null, error = null) }
            // Amounts accept a comma as decimal separator; blank part prices are sent as null.
            mechanicRepository.saveCatalogItem(
                existingId = existingId,
                tallerId = tallerId,
                codigo = codigo,
                nombre = nombre,
                manoObraMin = manoObraMin.trim().replace(",", ".").toBigDecimalOrNull(),
                manoObraMax = manoObraMax.trim().replace(",", ".").toBigDecimalOrNull(),
                repuestoMin = repuestoMin.trim().takeIf { it.isNotEmpty() }?.replace(",", ".")?.toBigDecimalOrNull(),
                repuestoMax = repuestoMax.trim().takeIf { it.isNotEmpty() }?.replace(",", ".")?.toBigDecimalOrNull(),
                repuestoPendiente = repuestoPendiente,
                duracionMin = duracionMin.trim().toIntOrNull(),
                activo = activo,
            ).fold(
                onSuccess = {
                    _state.update { it.copy(isSaving = false, message = "Servicio del catálogo guardado.") }
                    loadCatalog()
                    onSaved()
                },
                onFailure = { error ->
                    _state.update { it.copy(isSaving = false, error = error.message ?: "No se pudo guardar el servicio.") }
                },
            )
        }
    }

    class Factory(private val app: SemecanicosApp) : ViewModelProvider.Factory {
        /**
         * Whatever modelClass is requested, a CatalogViewModel is returned and cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = CatalogViewModel(app.mechanicRepository) as T
    }
}
