/*
 * Turns raw triage engine JSON into a typed TriageMotorResult and turns answer facts back into
 * JSON. Each reply is read twice: first as a tree to pick out estado_flujo, then decoded in full
 * into the response class that matches it.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object TriageResponseParser {
    /**
     * Shared by every decode, so unknown keys in engine replies are skipped rather than causing a
     * failure.
     */
    private val json =
        Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }

    fun parseDiagnosticResponse(rawJson: String): TriageMotorResult {
        // A missing or JSON-null estado_flujo gives null here.
        val estado =
            json.parseToJsonElement(rawJson)
                .jsonObject["estado_flujo"]
                ?.jsonPrimitive
                ?.contentOrNull

        // Any other value, null included, throws IllegalStateException naming that value.
        return when (estado) {
            "PREGUNTA" ->
                TriageMotorResult.Pregunta(
                    json.decodeFromString<TriagePreguntaResponse>(rawJson),
                )

            "PREDIAGNOSTICO_LISTO" ->
                TriageMotorResult.Prediagnostico(
                    json.decodeFromString<TriagePrediagnosticoResponse>(rawJson),
                )

            "CONTRADICCION_DETECTADA" ->
                TriageMotorResult.Contradiccion(
                    json.decodeFromString<TriageContradiccionResponse>(rawJson),
                )

            else -> error("Respuesta desconocida del motor de triaje: $estado")
        }
    }

    /**
     * Booleans and strings keep their JSON type; anything else becomes its toString text, so the
     * Int 3 is sent as "3".
     */
    fun factToJsonElement(value: Any): JsonElement =
        when (value) {
            is Boolean -> JsonPrimitive(value)
            is String -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }

    fun factsMapToJsonObject(facts: Map<String, Any>): JsonObject =
        JsonObject(
            facts.mapValues { (_, value) -> factToJsonElement(value) },
        )
}
