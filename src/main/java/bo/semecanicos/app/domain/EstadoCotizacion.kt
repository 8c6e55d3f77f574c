/*
 * Holds five quotation state constants as plain strings and maps each one to a readable label.
 */
package bo.semecanicos.app.domain

// Estados de una cotización.
object EstadoCotizacion {
    const val BORRADOR = "BORRADOR"
    const val PENDIENTE = "PENDIENTE"
    const val APROBADA = "APROBADA"
    const val RECHAZADA = "RECHAZADA"
    const val RETIRADA = "RETIRADA"

    /**
     * Matching is exact, so unknown, empty or differently cased input is returned unchanged.
     */
    fun label(estado: String): String = when (estado) {
        BORRADOR -> "Borrador"
        PENDIENTE -> "Pendiente de respuesta"
        APROBADA -> "Aprobada"
        RECHAZADA -> "Rechazada"
        RETIRADA -> "Retirada"
        else -> estado
    }
}
