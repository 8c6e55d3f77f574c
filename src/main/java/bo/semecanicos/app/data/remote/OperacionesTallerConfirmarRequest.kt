/*
 * Serializable request carrying an accion string plus the identifier of one evidencia.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OperacionesTallerConfirmarRequest(
    val accion: String = "confirmar_evidencia",
    @SerialName("evidencia_id") val evidenciaId: String
)
