package bo.semecanicos.app.ui.mechanic

import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class PendingSyncOpsCollector(
    private val viewModel: OrderDetailViewModel
) : FlowCollector<List<PendingSyncOpEntity>> {
    override suspend fun emit(ops: List<PendingSyncOpEntity>) {
        // The atomic update keeps concurrent writes by other collectors to other state fields
        // intact.
        viewModel._state.update { it.copy(pendingSyncOps = ops) }
    }
}
