/*
 * Tests how a prediagnosis response becomes text for the client. strip removes rule codes,
 * certainty factors and internal notes, and explain rewrites a single explanation trace. build
 * assembles the whole view: urgency header, title, alternatives, services, price range, safety
 * warning, recommendation and duration. The build helper constructs a TriagePrediagnosticoResponse
 * with neutral defaults, so each test sets only the fields it checks.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.data.remote.*
import bo.semecanicos.app.domain.ClientResultFormatter as C
import org.junit.Assert.*
import org.junit.Test

class ClientResultFormatterTest {
    /**
     * Alternatives, services and trace lines get fixed ids, codes and weights, so only their text
     * reaches the formatter.
     */
    private fun build(
        urgencia: String = "BAJA", contacto: Boolean = false, nombre: String = "Pastillas", alt: List<String> = emptyList(),
        cot: CotizacionReferencialDto = CotizacionReferencialDto(), seguridad: Boolean = false, advertencia: String? = null,
        recomendacion: String = "Revisar", duracion: Int = 60, servicios: List<String> = emptyList(), expl: List<String> = emptyList(),
    ) = C.build(TriagePrediagnosticoResponse(
        "PREDIAGNOSTICO_LISTO", "", HipotesisResultadoDto("h", nombre, 0.8), alt.map { HipotesisResultadoDto("a", it, 0.1) }, urgencia,
        recomendacion, servicios.map { ServicioCotizadoDto("S", it) }, cot, duracion, expl.map { TrazaExplicacionDto("R", it, 0.5) },
        seguridadNoDescartada = seguridad, advertenciaSeguridad = advertencia, requiereContactoUrgente = contacto,
    ))

    @Test
    fun stripRemovesJargonMarkers() {
        // A bracketed code disappears together with the space before it, which leaves the period
        // attached.
        assertEquals("Frenos.", C.strip("Frenos [F07]."))
        // A leading bullet, a rule mention with its certainty factor and a trailing bare code are
        // all removed, while the comma is kept.
        assertEquals("Ruido al frenar, revisar disco", C.strip("· Ruido al frenar regla S02 CF = -60, revisar disco F07"))
        assertEquals("Motor caliente", C.strip("Motor caliente BC v1.420 apoyo heurístico factor neutro ×1,00"))
        assertEquals("Posible falla", C.strip("Posible falla clasificación aún no confirmada por el mecánico"))
        // Only a leading hyphen marker is removed; the inner one stays.
        assertEquals("A - B", C.strip("- A - B"))
        assertEquals("Frenos", C.strip("Frenos (F07)"))
    }

    @Test
    fun stripLeavesNoGapWhereEmptyParenthesesWereRemoved() {
        // Removing a parenthesised code also removes one adjacent space, so no double space or
        // space before the comma remains.
        assertEquals("Revisa los frenos, luego el disco", C.strip("Revisa los frenos (S02), luego el disco"))
        assertEquals("Ruido al frenar y vibración", C.strip("Ruido al frenar (M35) y vibración"))
    }

    @Test
    fun explainTurnsArrowsIntoColonsAndFallsBack() {
        // Newlines become spaces, codes are stripped and the arrow becomes a colon.
        assertEquals("Chirrido al frenar: pastillas", C.explain("Chirrido\nal frenar [F07] → pastillas"))
        // When nothing is left after stripping, a fixed generic sentence is returned.
        assertEquals("Un síntoma que indicaste orienta esta revisión.", C.explain(" F07 "))
    }

    @Test
    fun urgencyHeaderAndCriticalWarning() {
        // Four urgency levels plus a BAJA response that asks for urgent contact; that fifth one
        // keeps the BAJA header but is still treated as critical.
        val v = listOf("CRITICA", "ALTA", "MEDIA", "BAJA").map { build(urgencia = it) } + build(contacto = true)
        assertEquals(listOf("Atención prioritaria · no conduzcas", "Revisión pronta recomendada", "Revisión en los próximos días",
            "Revisión cuando puedas", "Revisión cuando puedas"), v.map { it.encabezadoUrgencia })
        assertEquals(listOf(true, false, false, false, true), v.map { it.esCritico })
        // In these five cases the driving warning is present exactly when esCritico is true.
        assertEquals(listOf(true, false, false, false, true), v.map { it.avisoConduccion != null })
    }

    @Test
    fun titleAlternativesServicesAndExplanationAreCleaned() {
        val v = build(
            nombre = "Pastillas [F07]", alt = listOf("Pastillas", "[M35]", "Disco F08", "Disco", "Líquido", "Caliper"),
            servicios = listOf("Cambio [S01]", "Cambio", "M35", "Rectificado"), expl = listOf("a → b", "a→b", "c", "d", "e", "f", "g"),
        )
        assertEquals("Pastillas", v.titulo)
        // Alternatives are stripped, and any that is empty, equal to the title or repeated is
        // dropped; Disco F08 and Disco collapse into one, and only two are kept.
        assertEquals(listOf("Disco", "Líquido"), v.alternativas)
        // Services are cleaned the same way, so the bare code M35 and the second Cambio disappear.
        assertEquals(listOf("Cambio", "Rectificado"), v.servicios)
        // Each line goes through explain, so a → b and a→b both give a: b and one is dropped; the
        // list then stops at five.
        assertEquals(listOf("a: b", "c", "d", "e", "f"), v.explicacion)
        // A name that is only a code falls back to Revisión general.
        assertEquals("Revisión general", build(nombre = "[M35]").titulo)
    }

    @Test
    fun rangeText() {
        // A total range is shown in bolivianos without decimals, so 80.0 and 150.0 become 80 –
        // 150, and it takes precedence over repuestosPendientes.
        val total = build(cot = CotizacionReferencialDto(total = RangoMonetarioDto(80.0, 150.0), repuestosPendientes = true))
        assertEquals("Bs. 80 – 150" to true, total.rangoTexto to total.rangoExiste)
        val pendiente = build(cot = CotizacionReferencialDto(repuestosPendientes = true))
        // Without a total, pending parts give a different fallback text from the case with no
        // data, and rangoExiste is false.
        assertTrue(pendiente.rangoTexto.startsWith("El monto se confirma") && !pendiente.rangoExiste)
        assertTrue(build().rangoTexto.startsWith("El costo se confirma"))
    }

    @Test
    fun safetyRecommendationAndDuration() {
        val base = build(advertencia = "Ignorada")
        // The warning text is ignored unless seguridadNoDescartada is set, and a duration of 60 is
        // phrased in minutes.
        assertEquals(listOf(null, "Revisar", "Reserva aproximadamente 60 min de revisión."), listOf(base.advertenciaSeguridad, base.recomendacion, base.duracionTexto))
        assertEquals("Frenos.", build(seguridad = true, advertencia = "Frenos [F07].").advertenciaSeguridad)
        // With the flag set and no text, a default warning is used.
        assertTrue(build(seguridad = true).advertenciaSeguridad!!.startsWith("Quedaron respuestas pendientes"))
        val vacio = build(recomendacion = "regla F07", duracion = 0)
        // A recommendation that is only jargon falls back to a default, and duration 0 gives no
        // duration text.
        assertTrue(vacio.recomendacion.startsWith("Acude a una inspección") && vacio.duracionTexto == null)
    }
}
