package bo.semecanicos.app.ui.mechanic

import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class DailyOrderCollector(
    private val viewModel: OrderDetailViewModel,
    private val orderId: String
) : FlowCollector<List<DailyOrderEntity>> {
    override suspend fun emit(daily: List<DailyOrderEntity>) {
        // The first entry for this order wins; if none matches, dailyOrder becomes null rather
        // than keeping its old value.
        val match = daily.find { it.ordenId == orderId }
        viewModel._state.update { it.copy(dailyOrder = match) }
    }
}
