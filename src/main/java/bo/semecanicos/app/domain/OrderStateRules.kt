/*
 * Encodes order workflow rules as pure functions over state-code strings: which transitions a
 * mechanic may make, when a mechanic may manage base or extra quotes, and when a client may answer
 * a pending quote, plus a display label for each order-origin code.
 */
package bo.semecanicos.app.domain

object OrderStateRules {
    /**
     * States not listed here, such as COTIZADO or ENTREGADO, yield an empty list, so no mechanic
     * transition leaves them.
     */
    fun allowedMechanicTransitions(currentState: String): List<String> = when (currentState) {
        "AGENDADO" -> listOf("EN_REVISION", "CANCELADO")
        "EN_REVISION" -> listOf("CANCELADO")
        "APROBADO" -> listOf("EN_REPARACION")
        "RECHAZADO" -> listOf("ENTREGADO")
        "EN_REPARACION" -> listOf("LISTO")
        "LISTO" -> listOf("ENTREGADO")
        else -> emptyList()
    }
    /**
     * Example: AGENDADO to EN_REVISION is true, while EN_REVISION to LISTO is false.
     */
    fun isValidMechanicTransition(fromState: String, toState: String): Boolean = toState in allowedMechanicTransitions(fromState)
    fun canMechanicManageBaseQuote(orderState: String): Boolean = orderState == "EN_REVISION"
    /**
     * All three conditions must hold, and the accepted states match the EXTRA case below.
     */
    fun canMechanicManageExtraQuote(orderState: String, hasApprovedBase: Boolean, backendExtrasEnabled: Boolean): Boolean =
        backendExtrasEnabled && hasApprovedBase && (orderState == "EN_REPARACION" || orderState == "APROBADO" || orderState == "EN_REVISION")
    /**
     * Unrecognised quote types are always rejected.
     */
    fun canClientRespondQuote(isOnline: Boolean, isOrderOwner: Boolean, quoteState: String, orderState: String, quoteType: String = "BASE"): Boolean =
        isOnline && isOrderOwner && quoteState == "PENDIENTE" && when (quoteType) {
            "BASE" -> orderState == "COTIZADO"
            "EXTRA" -> orderState == "EN_REPARACION" || orderState == "APROBADO" || orderState == "EN_REVISION"
            else -> false
        }
}

// Etiqueta legible del origen de la orden; códigos desconocidos se devuelven tal cual.
fun origenLabel(origen: String): String = when (origen) {
    "RECEPCION" -> "Recepción"
    "APP" -> "Aplicación"
    "WEB" -> "Web"
    else -> origen
}
