/*
 * Sealed result of one triage engine reply: a next question, a prediagnosis, or a contradiction.
 */
package bo.semecanicos.app.data.remote

sealed interface TriageMotorResult {
    data class Pregunta(val data: TriagePreguntaResponse) : TriageMotorResult

    data class Prediagnostico(val data: TriagePrediagnosticoResponse) : TriageMotorResult

    data class Contradiccion(val data: TriageContradiccionResponse) : TriageMotorResult
}
