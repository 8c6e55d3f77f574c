/*
 * Backs a client's order-history screen for one vehicle. It lists the vehicle's orders, opens one
 * order's detail, approves or rejects a quote, and fetches a temporary link for an evidence item,
 * all through OrderRepository. Each action first checks connectivity. When offline, it writes an
 * error into state instead of calling the repository. Results and failures all land in one
 * ClientHistoryUiState exposed as a StateFlow, with a separate loading flag per action. A
 * successful quote response reopens the order detail, and a fetched evidence URL stays in state
 * until the UI clears it.
 */
package bo.semecanicos.app.ui.client

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.repository.AuthRepository
import bo.semecanicos.app.data.repository.OrderRepository
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ClientHistoryViewModel(
    private val context: Context,
    private val orderRepository: OrderRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * The user id and connectivity are read once at construction; loadOrdersForVehicle refreshes
     * both on every call.
     */
    private val _state = MutableStateFlow(
        ClientHistoryUiState(
            currentUid = authRepository.currentUserId(),
            isOnline = checkIsOnline()
        )
    )
    val state: StateFlow<ClientHistoryUiState> = _state.asStateFlow()

    fun loadOrdersForVehicle(vehicleId: String?) {
        val online = checkIsOnline()
        // Runs before any branch, so each new load clears the previous error and re-reads the uid
        // even when it then returns early.
        _state.update {
            it.copy(
                isOnline = online,
                currentUid = authRepository.currentUserId(),
                error = null
            )
        }

        if (vehicleId == null) {
            // A null vehicle empties the list without calling the repository; isLoading is left as
            // it was.
            _state.update { it.copy(orders = emptyList()) }
            return
        }

        // When offline, any previously loaded orders stay visible and only the error is set.
        if (!online) {
            _state.update {
                it.copy(
                    error = "Sin conexión. Conéctate a internet para consultar el historial y responder cotizaciones."
                )
            }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            // On success the whole orders list is replaced. On failure the old list stays, and the
            // exception message is shown, or fixed text when the message is null.
            orderRepository.fetchOrdersForVehicle(vehicleId)
                .onSuccess { orders ->
                    _state.update { it.copy(isLoading = false, orders = orders) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            isLoading = false,
                            error = err.message ?: "No se pudo cargar el historial del vehículo."
                        )
                    }
                }
        }
    }

    fun openOrderDetail(ordenId: String) {
        // Offline leaves any open selectedOrderDetail as it is.
        if (!checkIsOnline()) {
            _state.update {
                it.copy(isOnline = false, error = "Requiere conexión para abrir el detalle.")
            }
            return
        }

        viewModelScope.launch {
            // isOnline is set true here because the check just passed, undoing a false left by an
            // earlier offline attempt.
            _state.update { it.copy(isLoadingDetail = true, isOnline = true, error = null) }
            orderRepository.fetchOrderDetail(ordenId)
                .onSuccess { detail ->
                    _state.update { it.copy(isLoadingDetail = false, selectedOrderDetail = detail) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            isLoadingDetail = false,
                            error = err.message ?: "No se pudo cargar el detalle de la orden."
                        )
                    }
                }
        }
    }

    /**
     * Clears message too, so a quote result does not reappear on the next detail.
     */
    fun closeOrderDetail() {
        _state.update { it.copy(selectedOrderDetail = null, message = null, error = null) }
    }

    /**
     * versionEsperada is passed unchanged to the repository as the quote version the client
     * expects.
     */
    fun respondQuote(ordenId: String, cotizacionId: String, aprobar: Boolean, versionEsperada: Int) {
        if (!checkIsOnline()) {
            _state.update {
                it.copy(isOnline = false, error = "Aprobar o rechazar una cotización requiere conexión en línea.")
            }
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isRespondingQuote = true, message = null, error = null) }
            // A new random key is generated on every respondQuote call and sent as operacionId, so
            // two separate taps carry two different keys.
            val idempotencyKey = UUID.randomUUID().toString()
            orderRepository.respondToQuote(
                cotizacionId = cotizacionId,
                aprobar = aprobar,
                versionEsperada = versionEsperada,
                operacionId = idempotencyKey
            ).onSuccess {
                // The success message is set before the detail refresh. The refresh runs its own
                // online check and can set an error, but it leaves message in place.
                _state.update {
                    it.copy(
                        isRespondingQuote = false,
                        message = if (aprobar) "Cotización aprobada." else "Cotización rechazada."
                    )
                }
                // Refrescar detalle
                openOrderDetail(ordenId)
            }.onFailure { err ->
                _state.update {
                    // On failure the detail is not refreshed and message stays cleared from the
                    // start of this call.
                    it.copy(
                        isRespondingQuote = false,
                        error = err.message ?: "No se pudo registrar tu respuesta."
                    )
                }
            }
        }
    }

    fun openEvidenceUrl(evidenciaId: String) {
        if (!checkIsOnline()) {
            // Unlike the other offline branches, this one leaves isOnline unchanged.
            _state.update { it.copy(error = "Requiere conexión para obtener enlace temporal de evidencia.") }
            return
        }
        viewModelScope.launch {
            _state.update { it.copy(isOpeningEvidence = true, error = null) }
            // On success the URL is stored in evidenceSignedUrlToOpen and stays there until
            // consumeEvidenceUrl clears it.
            orderRepository.obtenerUrlEvidencia(evidenciaId)
                .onSuccess { resp ->
                    _state.update { it.copy(isOpeningEvidence = false, evidenceSignedUrlToOpen = resp.url) }
                }
                .onFailure { err ->
                    _state.update {
                        it.copy(
                            isOpeningEvidence = false,
                            error = err.message ?: "No se pudo obtener la URL de la evidencia."
                        )
                    }
                }
        }
    }

    /**
     * Meant to be called once the UI has acted on evidenceSignedUrlToOpen.
     */
    fun consumeEvidenceUrl() {
        _state.update { it.copy(evidenceSignedUrlToOpen = null) }
    }

    private fun checkIsOnline(): Boolean {
        // A missing service, active network or capabilities object each counts as offline. Only
        // NET_CAPABILITY_INTERNET is checked, so a network that claims internet but is not
        // validated still counts as online.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Passes the application object as the Context, along with its repositories. It ignores
     * modelClass, so the unchecked cast only holds when the factory is asked for
     * ClientHistoryViewModel.
     */
    class Factory(private val app: SemecanicosApp) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return ClientHistoryViewModel(
                context = app,
                orderRepository = app.orderRepository,
                authRepository = app.authRepository
            ) as T
        }
    }
}
