package bo.semecanicos.app.data.local.entity

import androidx.room.Entity

/**
 * The composite key lets the same ordenId be stored once per taller.
 */
@Entity(tableName = "daily_orders", primaryKeys = ["tallerId", "ordenId"])
data class DailyOrderEntity(
    val ordenId: String,
    val tallerId: String,
    val numero: Long,
    val estado: String,
    val version: Int,
    val fechaCita: String?,
    val vehiculoResumen: String,
    val sintomasJson: String?,
    val diagnosticoSeJson: String?,
    val diagnosticoFinal: String?,
    val ultimaSincronizacionEpochMs: Long
)
