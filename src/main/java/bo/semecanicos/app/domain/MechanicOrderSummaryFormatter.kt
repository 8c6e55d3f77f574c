/*
 * Builds a MechanicOrderSummary from two loosely typed JSON trees without failing on unexpected
 * shapes. Every node is read through safe casts, and primitives go through texto. Each field falls
 * back to null, or to an empty list for servicios. Diagnosis fields come from diagnostico, and the
 * category comes from sintomas.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.data.remote.CategoriaSintoma
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// Transforma el diagnóstico y los síntomas de la orden en un resumen legible para el mecánico,
// tomando solo campos de texto.
object MechanicOrderSummaryFormatter {

    private fun obj(element: JsonElement?): JsonObject? = element as? JsonObject

    /**
     * Returns trimmed primitive content, or null for non-primitives, JSON null or blank text; for
     * example, "  frenos " gives "frenos" and "   " gives null.
     */
    private fun texto(element: JsonElement?): String? {
        val contenido = (element as? JsonPrimitive)?.contentOrNull?.trim() ?: return null
        return contenido.ifEmpty { null }
    }

    /**
     * Looks up the exact CategoriaSintoma code; an unknown code is shown with underscores turned
     * into spaces, so "ruido_motor" becomes "ruido motor".
     */
    private fun nombreCategoria(code: String?): String? {
        if (code.isNullOrBlank()) return null
        val categoria = CategoriaSintoma.entries.firstOrNull { it.code == code }
        return categoria?.label ?: code.replace('_', ' ')
    }

    fun build(diagnostico: JsonElement?, sintomas: JsonElement?): MechanicOrderSummary {
        val diag = obj(diagnostico)
        val sint = obj(sintomas)

        // hipotesis_principal may be an object with nombre or a bare string; nombre wins, and the
        // string form applies only when that is missing.
        val hipotesisObj = obj(diag?.get("hipotesis_principal"))
        val hipotesis = texto(hipotesisObj?.get("nombre")) ?: texto(diag?.get("hipotesis_principal"))

        val urgencia = texto(diag?.get("urgencia"))
        val recomendacion = texto(diag?.get("recomendacion"))

        // Each entry may be an object with nombre or a plain string; unusable entries are dropped,
        // and duplicates are removed in first-seen order.
        val servicios = (diag?.get("servicios") as? JsonArray)?.mapNotNull { elem ->
            val servicio = obj(elem)
            (texto(servicio?.get("nombre")) ?: texto(elem))
        }?.distinct() ?: emptyList()

        // The note in sintomas takes precedence over the copy in the diagnosis.
        val notaCliente = texto(sint?.get("nota_libre")) ?: texto(diag?.get("nota_libre"))
        val categoria = nombreCategoria(texto(sint?.get("categoria")))

        return MechanicOrderSummary(
            categoria = categoria,
            hipotesis = hipotesis,
            urgencia = urgencia,
            recomendacion = recomendacion,
            servicios = servicios,
            notaCliente = notaCliente
        )
    }
}
