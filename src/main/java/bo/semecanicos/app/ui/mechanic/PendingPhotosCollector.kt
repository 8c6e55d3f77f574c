package bo.semecanicos.app.ui.mechanic

import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PendingPhotosCollector(
    private val viewModel: OrderDetailViewModel
) : FlowCollector<List<PendingPhotoEntity>> {
    override suspend fun emit(photos: List<PendingPhotoEntity>) {
        // Each emission replaces the whole list, so an empty list clears the pending photos.
        viewModel._state.update { it.copy(pendingOperationalPhotos = photos) }
    }
}
