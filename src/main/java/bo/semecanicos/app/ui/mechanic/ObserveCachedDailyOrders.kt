package bo.semecanicos.app.ui.mechanic

internal suspend fun OrderDetailViewModel.observeCachedDailyOrders(tallerId: String, orderId: String) {
    // Suspends until the cached flow ends or this coroutine is cancelled.
    mechanicRepository.observeCachedDailyOrders(tallerId).collect(DailyOrderCollector(this, orderId))
}
