/*
 * Groups the order-detail state into one immutable value: the remote order bundle and cached
 * order, the service catalog, draft quote and extra items, queued sync operations and photos,
 * synced notes and checklist, backend feature flags, and optional outputs such as a launch URI, an
 * evidence URL, a vehicle QR response, a message or an error.
 */
package bo.semecanicos.app.ui.mechanic

import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity
import bo.semecanicos.app.data.remote.CatalogoServicioDto
import bo.semecanicos.app.data.remote.ChecklistRegistroDto
import bo.semecanicos.app.data.remote.EmitirQrVehiculoResponse
import bo.semecanicos.app.data.remote.NotaTecnicaDto
import bo.semecanicos.app.data.remote.OrdenDetalleBundle
import bo.semecanicos.app.domain.QuoteDraftItem

/**
 * Every property has a default, so OrderDetailUiState() is idle and empty, with no bundle, empty
 * lists, null texts and the three backend flags true; since every property is a val, changes go
 * through the generated copy() with named arguments.
 */
data class OrderDetailUiState(
    val isLoading: Boolean = false,
    val isMutating: Boolean = false,
    val bundle: OrdenDetalleBundle? = null,
    val cachedOrder: DailyOrderEntity? = null,
    val catalog: List<CatalogoServicioDto> = emptyList(),
    val quoteDraftItems: List<QuoteDraftItem> = emptyList(),
    val extraDraftItems: List<QuoteDraftItem> = emptyList(),
    val selectedExtraGrupoId: String? = null,
    val pendingOps: List<PendingSyncOpEntity> = emptyList(),
    val pendingPhotos: List<PendingPhotoEntity> = emptyList(),
    val syncedNotes: List<NotaTecnicaDto> = emptyList(),
    val syncedChecklist: List<ChecklistRegistroDto> = emptyList(),
    val backendExtrasEnabled: Boolean = true,
    val backendEvidenciasEnabled: Boolean = true,
    val backendOfflineSyncEnabled: Boolean = true,
    val isPublicTrackingConfigured: Boolean = false,
    val validatedWebOrigin: String? = null,
    val whatsappLaunchUri: String? = null,
    val signedEvidenceUrlToOpen: String? = null,
    val vehicleQrResponse: EmitirQrVehiculoResponse? = null,
    val message: String? = null,
    val error: String? = null,
)
