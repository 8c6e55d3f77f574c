/*
 * Immutable data class grouping the texts, flags and string lists of one result view; the nullable
 * strings may be absent, and everything else is required.
 */
package bo.semecanicos.app.domain

data class ClientResultView(
    val titulo: String,
    val encabezadoUrgencia: String,
    val esCritico: Boolean,
    val avisoConduccion: String?,
    val advertenciaSeguridad: String?,
    val recomendacion: String,
    val alternativas: List<String>,
    val servicios: List<String>,
    val rangoTexto: String,
    val rangoExiste: Boolean,
    val duracionTexto: String?,
    val explicacion: List<String>,
    val avisoLegal: String
)
