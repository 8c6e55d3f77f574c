/*
 * Decoded triage contradiction payload, whose snake_case JSON keys are mapped to properties
 * through SerialName.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent version_bc or alertas_criticas get defaults, but absent estado_flujo or contradiccion
 * fails decoding.
 */
@Serializable
data class TriageContradiccionResponse(
    @SerialName("estado_flujo") val estadoFlujo: String,
    @SerialName("version_bc") val versionBc: String = "",
    val contradiccion: ContradiccionDetalleDto,
    @SerialName("alertas_criticas") val alertasCriticas: List<AlertaCriticaDto> = emptyList(),
)
