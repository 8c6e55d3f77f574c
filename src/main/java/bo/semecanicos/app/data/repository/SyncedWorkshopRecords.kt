/*
 * Holds an order's synced technical notes and checklist rows; both lists default to empty.
 */
package bo.semecanicos.app.data.repository

import bo.semecanicos.app.data.remote.ChecklistRegistroDto
import bo.semecanicos.app.data.remote.NotaTecnicaDto

data class SyncedWorkshopRecords(
    val notes: List<NotaTecnicaDto> = emptyList(),
    val checklist: List<ChecklistRegistroDto> = emptyList(),
)
