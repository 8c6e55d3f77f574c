/*
 * Plain data class; only servicios is non-null, and the other five fields may be null.
 */
package bo.semecanicos.app.domain

data class MechanicOrderSummary(
    val categoria: String?,
    val hipotesis: String?,
    val urgencia: String?,
    val recomendacion: String?,
    val servicios: List<String>,
    val notaCliente: String?
)
