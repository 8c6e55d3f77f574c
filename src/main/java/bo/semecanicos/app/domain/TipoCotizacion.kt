/*
 * Labels quote types; any type other than EXTRA gets the base label.
 */
package bo.semecanicos.app.domain

/** Tipo de cotización. */
object TipoCotizacion {
    const val BASE = "BASE"
    const val EXTRA = "EXTRA"

    fun label(tipo: String): String = when (tipo) {
        EXTRA -> "Adicional"
        else -> "Presupuesto base"
    }
}
