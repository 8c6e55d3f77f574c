/*
 * Carries one evidence id, serialized as JSON under the key p_evidencia_id.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CancelarReservaEvidenciaParams(
    @SerialName("p_evidencia_id") val pEvidenciaId: String,
)
