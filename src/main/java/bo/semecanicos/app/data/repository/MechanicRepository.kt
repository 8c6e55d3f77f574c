package bo.semecanicos.app.data.repository

import bo.semecanicos.app.data.sync.OfflineQueueRules
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class MechanicRepository {

    /**
     * Emits feed events for every change on [changeFlow] and for the connection status of [channel].
     * The channel is unsubscribed when collection ends.
     */
    fun observeRealtimeOrderChanges(
        channel: RealtimeChannel,
        changeFlow: Flow<PostgresAction>,
    ): Flow<RealtimeFeedEvent> = flow {
        // The scope lets the status collector run beside the change collector and ties both to
        // this flow's collection.
        coroutineScope {
            val statusJob = launch {
                channel.status.collect { status ->
                    when (status) {
                        RealtimeChannel.Status.SUBSCRIBED ->
                            emit(RealtimeFeedEvent.Connected("Realtime en vivo conectado."))
                        RealtimeChannel.Status.UNSUBSCRIBED ->
                            emit(RealtimeFeedEvent.FallbackNotice("Realtime desconectado; usa Actualizar como respaldo."))
                        else -> Unit
                    }
                }
            }
            try {
                changeFlow.collect {
                    emit(RealtimeFeedEvent.OrderChanged("Actualización recibida en tiempo real."))
                }
            } finally {
                // The status collector never finishes by itself, so without this cancel the scope
                // would never complete.
                statusJob.cancel()
                // Unsubscribe failures are ignored so cleanup never replaces the error that ended
                // collection.
                runCatching { channel.unsubscribe() }
            }
        }
    }.catch {
        // Any upstream failure ends the feed with a notice instead of an exception.
        emit(RealtimeFeedEvent.FallbackNotice("Actualización en vivo no disponible. Usa Actualizar para refrescar la cola."))
    }

    fun observeTotalPendingCount(
        pendingOps: Flow<Int>,
        pendingPhotos: Flow<Int>,
    ): Flow<Int> = combine(pendingOps, pendingPhotos) { ops, photos ->
        OfflineQueueRules.totalPendingCount(ops, photos)
    }
}
