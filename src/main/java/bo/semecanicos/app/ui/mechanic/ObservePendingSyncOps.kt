package bo.semecanicos.app.ui.mechanic

internal suspend fun OrderDetailViewModel.observePendingSyncOps(orderId: String) {
    // Does not return until the flow completes or the coroutine is cancelled.
    mechanicRepository.observeOpsForOrder(orderId).collect(PendingSyncOpsCollector(this))
}
