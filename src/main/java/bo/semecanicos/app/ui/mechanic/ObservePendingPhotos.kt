package bo.semecanicos.app.ui.mechanic

internal suspend fun OrderDetailViewModel.observePendingPhotos(orderId: String) {
    // Suspends until the photo flow ends or this coroutine is cancelled.
    mechanicRepository.observePhotosForOrder(orderId).collect(PendingPhotosCollector(this))
}
