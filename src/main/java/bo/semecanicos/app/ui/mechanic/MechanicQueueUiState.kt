/*
 * Immutable state holder for a mechanic's order queue, combining remote orders, cached daily
 * orders, sync counters, realtime status and a separate loading and error pair for QR vehicle
 * resolution.
 */
package bo.semecanicos.app.ui.mechanic

import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.remote.OrdenServicioDto
import bo.semecanicos.app.data.remote.ResolverQrVehiculoResponse
import bo.semecanicos.app.data.remote.TallerDto

/**
 * Every field has a default, so a bare constructor call yields an idle state with empty lists, no
 * errors and no dialog, and the data class copy() can change single fields.
 */
data class MechanicQueueUiState(
    val isLoading: Boolean = false,
    val workshop: TallerDto? = null,
    val orders: List<OrdenServicioDto> = emptyList(),
    val cachedDailyOrders: List<DailyOrderEntity> = emptyList(),
    val lastSyncEpochMs: Long? = null,
    val pendingSyncCount: Int = 0,
    val statusFilter: String? = null,
    val realtimeConnected: Boolean = false,
    val realtimeNotice: String? = null,
    val isShowingOfflineCache: Boolean = false,
    val showResolveQrDialog: Boolean = false,
    val isQrLoading: Boolean = false,
    val resolvedQrResponse: ResolverQrVehiculoResponse? = null,
    val qrError: String? = null,
    val error: String? = null,
)
