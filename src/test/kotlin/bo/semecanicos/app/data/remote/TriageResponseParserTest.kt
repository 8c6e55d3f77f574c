/*
 * Checks the parser for triage motor responses. It dispatches the JSON text on its estado_flujo
 * field into one of three TriageMotorResult cases, and throws IllegalStateException naming any
 * other or absent value. It also turns answer facts into JSON, keeping booleans and turning other
 * values into strings.
 */
package bo.semecanicos.app.data.remote

import bo.semecanicos.app.data.remote.TriageResponseParser as P
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.*
import org.junit.Test

class TriageResponseParserTest {
    @Test
    fun dispatchesOnEstadoFlujoIgnoringUnknownKeys() {
        // Unknown keys such as extra and porque are accepted, so the parser tolerates fields it
        // does not model; the cast throws if a different case comes back.
        val q = P.parseDiagnosticResponse(
            """{"estado_flujo":"PREGUNTA","extra":1,"pregunta":{"id":"q1","texto":"¿Ruido?","tipo":"SI_NO"},"porque":"x"}""",
        ) as TriageMotorResult.Pregunta
        assertEquals("q1", q.data.pregunta.id)
        val pre = P.parseDiagnosticResponse(
            """{"estado_flujo":"PREDIAGNOSTICO_LISTO","hipotesis_principal":{"id":"h","nombre":"N","certeza":0.9},
               "urgencia":"ALTA","cotizacion_referencial":{"total":{"min":1,"max":2}}}""",
        ) as TriageMotorResult.Prediagnostico
        // Nested amounts are read as Double, so max 2 in the JSON is compared as 2.0 with zero
        // tolerance.
        assertEquals(2.0, pre.data.cotizacionReferencial.total!!.max, 0.0)
        val c = P.parseDiagnosticResponse("""{"estado_flujo":"CONTRADICCION_DETECTADA","contradiccion":{"id":"c","mensaje":"m"}}""")
        assertEquals("m", (c as TriageMotorResult.Contradiccion).data.contradiccion.mensaje)
    }

    @Test
    fun unknownOrMissingEstadoThrows() {
        // A JSON null and a missing key both put the word null in the message, while an unknown
        // value such as FIN is quoted as given.
        mapOf("""{"estado_flujo":"FIN"}""" to "FIN", """{"estado_flujo":null}""" to "null", "{}" to "null").forEach { (json, name) ->
            try {
                P.parseDiagnosticResponse(json)
                // fail throws AssertionError, which the catch below does not handle, so a parse
                // that succeeds ends the test.
                fail(json)
            } catch (e: IllegalStateException) {
                assertEquals("Respuesta desconocida del motor de triaje: $name", e.message)
            }
        }
    }

    @Test
    fun factsKeepBooleansAndStringsAndStringifyTheRest() {
        assertEquals(JsonPrimitive(true), P.factToJsonElement(true))
        // An Int is not kept as a number: 3 comes back as a string primitive.
        assertTrue((P.factToJsonElement(3) as JsonPrimitive).isString)
        // The LinkedHashMap order is kept in the output, and the Double 1500.5 becomes the string
        // "1500.5" rather than a JSON number.
        assertEquals("""{"ruido":true,"zona":"del","km":"1500.5"}""", P.factsMapToJsonObject(linkedMapOf("ruido" to true, "zona" to "del", "km" to 1500.5)).toString())
    }
}
