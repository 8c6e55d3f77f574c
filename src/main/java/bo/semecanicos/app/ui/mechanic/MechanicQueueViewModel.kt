/*
 * Holds the screen state for a mechanic's order queue in one StateFlow and changes it from
 * repository calls and flows. loadWorkshopAndOrders fetches the assigned workshop first, and only
 * once its id is stored can orders be refreshed and the per-workshop observers run; refreshOrders
 * falls back to that load when no workshop is set. The per-workshop observers feed cached daily
 * orders, last sync time and realtime events into the state, and an order-change event starts a
 * fresh fetch. Every change goes through _state.update with copy, so each concurrent coroutine
 * applies its change to the latest value. QR lookups use their own loading and error fields, apart
 * from the order list.
 */
package bo.semecanicos.app.ui.mechanic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.data.repository.GarageRepository
import bo.semecanicos.app.data.repository.MechanicRepository
import bo.semecanicos.app.data.repository.RealtimeFeedEvent
import bo.semecanicos.app.data.sync.SyncScheduler

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MechanicQueueViewModel(
    private val app: SemecanicosApp,
    private val mechanicRepository: MechanicRepository,
    private val garageRepository: GarageRepository
) : ViewModel() {

    private val _state = MutableStateFlow(MechanicQueueUiState())
    val state: StateFlow<MechanicQueueUiState> = _state.asStateFlow()

    /**
     * Parent of the three per-workshop collectors, so cancelling it stops all of them at once; it
     * stays null until a workshop has first loaded.
     */
    private var workshopObserversJob: Job? = null

    init {
        viewModelScope.launch {
            // The pending-sync count does not depend on a workshop, so it is collected from
            // construction for the whole life of the view model.
            mechanicRepository.observeTotalPendingCount().collect { pending ->
                _state.update {
                    it.copy(pendingSyncCount = pending)
                }
            }
        }
    }

    fun loadWorkshopAndOrders() {
        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }

            mechanicRepository.fetchMyWorkshop().onSuccess { workshop ->
                val changed = _state.value.workshop?.id != workshop.id
                _state.update {
                    it.copy(workshop = workshop)
                }

                // Observers are only restarted when the assigned workshop changes
                if (changed) {
                    startObserversForWorkshop(workshop.id)
                }

                // isLoading stays true after the workshop arrives; refreshOrdersInternal clears it
                // whether the order fetch succeeds or fails.
                refreshOrdersInternal(workshop.id)
            }.onFailure { throwable ->
                _state.update {
                    it.copy(
                        isLoading = false,
                        error = throwable.message ?: "No se pudo cargar tu taller asignado."
                    )
                }
            }
        }
    }

    fun refreshOrders() {
        // Read synchronously from the current state; with no workshop loaded yet, the whole
        // workshop load runs instead of an order refresh.
        val workshopId = _state.value.workshop?.id
        if (workshopId == null) {
            loadWorkshopAndOrders()
            return
        }

        viewModelScope.launch {
            _state.update { it.copy(isLoading = true, error = null) }
            refreshOrdersInternal(workshopId)
            // The immediate sync is requested only on this path and only after the order fetch
            // returns, not on the first load or on realtime-driven refreshes.
            SyncScheduler.triggerImmediate(app)
        }
    }

    /**
     * On success, replaces the orders and clears the offline flag and the error. On failure, keeps
     * the previous orders and sets the offline flag only when cached daily orders exist; for
     * example, an empty cache leaves isShowingOfflineCache false but still sets an error message.
     */
    private suspend fun refreshOrdersInternal(workshopId: String) {
        val ordersResult = mechanicRepository.refreshWorkshopOrders(workshopId)

        ordersResult.onSuccess { orders ->
            _state.update {
                it.copy(
                    isLoading = false,
                    orders = orders,
                    isShowingOfflineCache = false,
                    error = null
                )
            }
        }

        ordersResult.onFailure { throwable ->
            _state.update {
                it.copy(
                    isLoading = false,
                    isShowingOfflineCache = it.cachedDailyOrders.isNotEmpty(),
                    error = throwable.message
                        ?: "Sin conexión: mostrando fichas del día guardadas localmente."
                )
            }
        }
    }

    private fun startObserversForWorkshop(workshopId: String) {
        // Cancelling first stops collectors for a previous workshop from writing into the state
        // after the switch.
        workshopObserversJob?.cancel()
        workshopObserversJob = viewModelScope.launch {
            // Each flow gets its own child coroutine because collect suspends until its flow ends,
            // so one collector would otherwise block the next.
            launch {
                mechanicRepository.observeCachedDailyOrders(workshopId).collect { cached ->
                    _state.update { it.copy(cachedDailyOrders = cached) }
                }
            }

            launch {
                mechanicRepository.observeLastSyncEpoch(workshopId).collect { epoch ->
                    _state.update { it.copy(lastSyncEpochMs = epoch) }
                }
            }

            launch {
                mechanicRepository.observeRealtimeOrderChanges(workshopId).collect { event ->
                    when (event) {
                        is RealtimeFeedEvent.Connected -> {
                            _state.update {
                                it.copy(
                                    realtimeConnected = true,
                                    realtimeNotice = event.message
                                )
                            }
                        }

                        is RealtimeFeedEvent.OrderChanged -> {
                            _state.update {
                                it.copy(
                                    realtimeConnected = true,
                                    realtimeNotice = event.message
                                )
                            }
                            // The fetch runs inside the collector, so later realtime events wait
                            // until it finishes.
                            refreshOrdersInternal(workshopId)
                        }

                        is RealtimeFeedEvent.FallbackNotice -> {
                            // A fallback notice marks the realtime feed as disconnected but keeps
                            // its message for display.
                            _state.update {
                                it.copy(
                                    realtimeConnected = false,
                                    realtimeNotice = event.message
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    fun setStatusFilter(estado: String?) {
        _state.update { it.copy(statusFilter = estado) }
    }

    fun openResolveQrDialog() {
        // Clearing any earlier result and error makes the dialog open empty.
        _state.update { it.copy(showResolveQrDialog = true, resolvedQrResponse = null, qrError = null) }
    }

    fun dismissResolveQrDialog() {
        _state.update {
            it.copy(
                showResolveQrDialog = false,
                resolvedQrResponse = null,
                qrError = null
            )
        }
    }

    fun resolveQr(rawTokenOrUrl: String) {
        viewModelScope.launch {
            // Clearing the old result and error at the start means only the outcome of the latest
            // lookup is shown.
            _state.update { it.copy(isQrLoading = true, resolvedQrResponse = null, qrError = null) }

            garageRepository.resolverQrVehiculo(rawTokenOrUrl)
                .onSuccess { resolved ->
                    _state.update {
                        it.copy(
                            isQrLoading = false,
                            resolvedQrResponse = resolved
                        )
                    }
                }
                .onFailure { throwable ->
                    _state.update {
                        it.copy(
                            isQrLoading = false,
                            qrError = throwable.message ?: "Error al verificar QR."
                        )
                    }
                }
        }
    }

    /**
     * create ignores modelClass and always builds MechanicQueueViewModel, so the unchecked cast
     * holds only when this class is requested.
     */
    class Factory(private val app: SemecanicosApp) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MechanicQueueViewModel(
                app = app,
                mechanicRepository = app.mechanicRepository,
                garageRepository = app.garageRepository
            ) as T
        }
    }
}
