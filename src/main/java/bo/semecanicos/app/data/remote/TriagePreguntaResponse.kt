/*
 * Decoded triage reply that asks the next question, with the reason for asking it and the answered
 * and maximum question counts.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only estado_flujo, pregunta and porque must be present; the other fields fall back to their
 * defaults.
 */
@Serializable
data class TriagePreguntaResponse(
    @SerialName("estado_flujo") val estadoFlujo: String,
    @SerialName("version_bc") val versionBc: String = "",
    val pregunta: PreguntaMotorDto,
    val porque: String,
    @SerialName("regla_objetivo") val reglaObjetivo: String = "",
    @SerialName("preguntas_respondidas") val preguntasRespondidas: Int = 0,
    @SerialName("max_preguntas") val maxPreguntas: Int = 7,
)
