/*
 * Carries the arguments for changing an order's state, serialized under p_-prefixed JSON keys.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * pDiagnosticoFinal and pMotivo default to null, so callers can omit them.
 */
@Serializable
data class CambiarEstadoOrdenParams(
    @SerialName("p_orden_id") val pOrdenId: String,
    @SerialName("p_estado_nuevo") val pEstadoNuevo: String,
    @SerialName("p_version_esperada") val pVersionEsperada: Int,
    @SerialName("p_operacion_id") val pOperacionId: String,
    @SerialName("p_diagnostico_final") val pDiagnosticoFinal: String? = null,
    @SerialName("p_motivo") val pMotivo: String? = null,
)
