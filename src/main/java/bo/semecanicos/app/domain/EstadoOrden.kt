package bo.semecanicos.app.domain

// Estados de una orden; se centralizan para no repetir strings por toda la app.
object EstadoOrden {
    /**
     * These values are the raw strings that get compared, so renaming one changes what matches. A
     * new state must also be added to ALL and to label.
     */
    const val AGENDADO = "AGENDADO"
    const val EN_REVISION = "EN_REVISION"
    const val COTIZADO = "COTIZADO"
    const val APROBADO = "APROBADO"
    const val RECHAZADO = "RECHAZADO"
    const val EN_REPARACION = "EN_REPARACION"
    const val LISTO = "LISTO"
    const val ENTREGADO = "ENTREGADO"
    const val CANCELADO = "CANCELADO"

    // Los 9 estados en orden.
    val ALL = listOf(AGENDADO, EN_REVISION, COTIZADO, APROBADO, RECHAZADO, EN_REPARACION, LISTO, ENTREGADO, CANCELADO)

    // Etiqueta legible de cada estado; los desconocidos se devuelven tal cual.
    fun label(estado: String): String = when (estado) {
        AGENDADO -> "Agendado"
        EN_REVISION -> "En revisión"
        COTIZADO -> "Cotizado"
        APROBADO -> "Aprobado"
        RECHAZADO -> "Rechazado"
        EN_REPARACION -> "En reparación"
        LISTO -> "Listo para entrega"
        ENTREGADO -> "Entregado"
        CANCELADO -> "Cancelado"
        else -> estado
    }
}
