package bo.semecanicos.app.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * ordenId is the only key, so an order is stored once.
 */
@Entity(tableName = "fichas_dia", primaryKeys = ["ordenId"], indices = [Index("tallerId"), Index("fechaCita")])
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
