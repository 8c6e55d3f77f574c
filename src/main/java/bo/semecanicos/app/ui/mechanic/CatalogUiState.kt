/*
 * Immutable snapshot of the catalog screen: loading and saving flags, workshop id, fetched items,
 * and success or error text.
 */
package bo.semecanicos.app.ui.mechanic

import bo.semecanicos.app.data.remote.CatalogoServicioDto

data class CatalogUiState(
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val tallerId: String? = null,
    val items: List<CatalogoServicioDto> = emptyList(),
    val message: String? = null,
    val error: String? = null,
)
