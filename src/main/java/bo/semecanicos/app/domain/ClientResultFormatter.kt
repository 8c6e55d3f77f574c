package bo.semecanicos.app.domain

import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.data.remote.TriagePrediagnosticoResponse

object ClientResultFormatter {

    // Marcadores de jerga interna que se quitan del texto mostrado al cliente:
    //   - códigos entre corchetes (e.g. "[M35]")
    //   - etiquetas crudas "CF = ..." y factores neutros
    //   - referencias de regla (e.g. "regla F07") y multiplicadores "×1.00"
    //   - versiones crudas de base ("BC v1.420") y apoyo heurístico
    // El texto nunca se inventa: solo se remueven marcadores; si no queda algo
    // legible, se cae a una descripción genérica.
    private val patrones: List<Regex> = listOf(
        Regex("""\[[A-Z]{1,3}\d{1,3}[a-z]?\]"""),                 // código entre corchetes ([M35])
        Regex("""\bCF\s*=?\s*-?\d+(?:[.,]\d+)?""", RegexOption.IGNORE_CASE), // CF = -60
        Regex("""\bBC\s*v?\s*\d+(?:\.\d+)*""", RegexOption.IGNORE_CASE),  // versiones de base
        Regex("""\bapoyo\s+heur[ií]stico\b""", RegexOption.IGNORE_CASE),      // modo de apoyo
        Regex("""\bfactor(?:es)?\s+neutro[s]?\b""", RegexOption.IGNORE_CASE), // factor neutro
        Regex("""×\s*1[.,]00"""),                                           // multiplicador neutro visible
        Regex("""\bregla\s+[A-Z]\d+"""),                                     // referencia de regla (S02)
        Regex("""\b[FNMPS]\d{2}\b"""),                                       // código interno de síntoma (F07)
        // "clasificación (aún) no confirmada (por el mecánico)"
        Regex("""\bclasificaci[oó]n\s+(?:a[uú]n\s+)?no\s+confirmada(?:\s+por\s+el\s+m[eé]c[aá]nico)?""", RegexOption.IGNORE_CASE),
    )

    /** Limpia marcadores de jerga de un texto sin alterar su semántica. */
    fun strip(text: String): String {
        var out = text
        for (regex in patrones) {
            // Matches become a space, not an empty string, so the words on either side do not run
            // together.
            out = regex.replace(out, " ")
        }
        // Empty parentheses are left when everything inside them was jargon.
        out = out.replace(Regex("""\(\s*\)"""), "")
        // Pattern order matters. Bracketed codes and "regla X00" are listed before the bare code
        // pattern; otherwise "[M35]" would leave "[ ]" behind.
        out = out.replace(Regex("""\s{2,}"""), " ")
        // Removes the space a removal leaves before punctuation, e.g. "Frenos [F07]." becomes
        // "Frenos  .", then "Frenos .", then "Frenos.".
        out = out.replace(Regex("""\s+([,.;:])"""), "$1")
        // Only a bullet or dash at the very start is removed. Ones in the middle of the text stay.
        out = out.replace(Regex("""^\s*[·•\-–]\s*"""), "")
        return out.trim()
    }

    /**
     * Convierte una descripción de explicación (con flechas crudas y jerga) en
     * una frase limpia: quita la jerga y cambia las flechas por dos puntos.
     * Si no queda texto, devuelve una frase genérica.
     */
    fun explain(descripcion: String): String {
        val pura = strip(descripcion)
        // Every arrow becomes ": ". Any whitespace, including newlines, is collapsed to a single
        // space.
        val limpio = pura
            .replace(Regex("""\s*→\s*"""), ": ")   // elimina la flecha cruda
            .replace(Regex("""\s+"""), " ")
            .trim()
        return if (limpio.isBlank()) {
            "Un síntoma que indicaste orienta esta revisión."
        } else {
            limpio
        }
    }

    fun build(pre: TriagePrediagnosticoResponse): ClientResultView {
        // The urgent-contact flag alone also makes the result critical, whatever the urgency
        // level.
        val critico = pre.urgencia == "CRITICA" || pre.requiereContactoUrgente

        // The title is compared against the alternatives only after both are stripped, so matching
        // uses the cleaned texts.
        val titulo = strip(pre.hipotesisPrincipal.nombre).ifBlank { "Revisión general" }

        val encabezado = when (pre.urgencia) {
            "CRITICA" -> "Atención prioritaria · no conduzcas"
            "ALTA" -> "Revisión pronta recomendada"
            "MEDIA" -> "Revisión en los próximos días"
            else -> "Revisión cuando puedas"
        }

        // Alternativas limpias, sin repetir el título y como máximo dos.
        val alternativas = pre.alternativas
            .map { strip(it.nombre) }
            .filter { it.isNotBlank() && it != titulo }
            .distinct()
            .take(2)

        val servicios = pre.servicios
            .map { strip(it.nombre) }
            .filter { it.isNotBlank() }
            .distinct()

        // Explicación: cada flecha cruda se transforma en una frase legible.
        val explicacion = pre.explicacion
            .map { explain(it.descripcion) }
            .filter { it.isNotBlank() }
            .distinct()
            .take(5)

        // Rango referencial en BOB con formato boliviano.
        val cot = pre.cotizacionReferencial
        val rangoTexto = when {
            // Only a present total gives a numeric range. hayRangoEstimado below uses this same
            // check.
            cot.total != null -> BoliviaFormatters.formatBobRange(cot.total.min, cot.total.max)
            cot.repuestosPendientes ->
                "El monto se confirma después de la inspección; falta cotizar algún repuesto."
            else ->
                "El costo se confirma después de la inspección en el taller."
        }

        // Aviso de seguridad separado del rango y explícito.
        val avisoSeguridad = if (pre.seguridadNoDescartada) {
            // The default warning also goes through strip, so both texts are handled the same way.
            strip(
                pre.advertenciaSeguridad
                    ?: "Quedaron respuestas pendientes sobre puntos de seguridad. " +
                    "Esto no descarta un riesgo: pide una revisión profesional."
            )
        } else null

        // Aviso de conducción explícito para todo estado crítico.
        val avisoConduccion = if (critico) {
            "No conduzcas el vehículo hasta que un mecánico lo revise. " +
            "Si no puede moverse con seguridad, solicita grúa o asistencia."
        } else null

        // duracionTexto is null when the minutes are zero or negative.
        return ClientResultView(
            titulo = titulo,
            encabezadoUrgencia = encabezado,
            esCritico = critico,
            avisoConduccion = avisoConduccion,
            advertenciaSeguridad = avisoSeguridad,
            recomendacion = strip(pre.recomendacion).ifBlank {
                "Acude a una inspección presencial para confirmar la orientación."
            },
            alternativas = alternativas,
            servicios = servicios,
            rangoTexto = rangoTexto,
            rangoExiste = (cot.total != null),
            duracionTexto = if (pre.duracionCitaMinutos > 0)
                "Reserva aproximadamente ${pre.duracionCitaMinutos} min de revisión."
            else null,
            explicacion = explicacion,
            avisoLegal = "Orientación referencial. El diagnóstico y el presupuesto " +
                "definitivos se confirman en el taller tras la inspección."
        )
    }
}
