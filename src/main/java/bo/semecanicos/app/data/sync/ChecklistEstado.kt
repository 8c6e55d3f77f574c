/*
 * Defines the four permitted checklist item states as string constants. ALL lists them for
 * validation, and label maps each state to Spanish display text.
 */
package bo.semecanicos.app.data.sync

/**
 * Enum cerrado de estados de un ítem de checklist.
 */
object ChecklistEstado {
    const val OK = "OK"
    const val OBSERVACION = "OBSERVACION"
    const val REQUIERE_ATENCION = "REQUIERE_ATENCION"
    const val NO_APLICA = "NO_APLICA"

    val ALL: List<String> = listOf(OK, OBSERVACION, REQUIERE_ATENCION, NO_APLICA)

    fun isAllowed(estado: String): Boolean = estado in ALL

    /**
     * Matching is exact and case-sensitive. Any unrecognized value, such as "ok", is returned
     * unchanged rather than rejected.
     */
    fun label(estado: String): String = when (estado) {
        OK -> "OK"
        OBSERVACION -> "Observación"
        REQUIERE_ATENCION -> "Requiere atención"
        NO_APLICA -> "No aplica"
        else -> estado
    }
}
