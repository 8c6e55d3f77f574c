/*
 * Holds the client order-history screen state as one immutable value: a flag per pending action,
 * the order list, optional selected detail, signed evidence link and message texts.
 */
package bo.semecanicos.app.ui.client

import bo.semecanicos.app.data.remote.OrdenDetalleBundle
import bo.semecanicos.app.data.remote.OrdenServicioDto

/**
 * Defaults give an idle, online state with no orders or selection.
 */
data class ClientHistoryUiState(
    val isLoading: Boolean = false,
    val isLoadingDetail: Boolean = false,
    val isRespondingQuote: Boolean = false,
    val isOpeningEvidence: Boolean = false,
    val orders: List<OrdenServicioDto> = emptyList(),
    val selectedOrderDetail: OrdenDetalleBundle? = null,
    val evidenceSignedUrlToOpen: String? = null,
    val currentUid: String? = null,
    val isOnline: Boolean = true,
    val message: String? = null,
    val error: String? = null
)
