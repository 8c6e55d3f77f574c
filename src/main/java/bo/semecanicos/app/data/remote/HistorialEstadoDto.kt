/*
 * Serializable record of one order state change, mapping snake_case JSON keys to the order,
 * previous and new state, actor, reason and timestamp.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes.
 */
@Serializable
data class HistorialEstadoDto(
    val id: Long = 0L,
    @SerialName("orden_id") val ordenId: String = "",
    @SerialName("estado_anterior") val estadoAnterior: String? = null,
    @SerialName("estado_nuevo") val estadoNuevo: String = "",
    @SerialName("actor_id") val actorId: String? = null,
    @SerialName("actor_sistema") val actorSistema: String? = null,
    val motivo: String? = null,
    @SerialName("creado_en") val creadoEn: String? = null
)
