/*
 * Pins down the order state machine as seen by mechanic and client. It covers the states a
 * mechanic may move an order to, when the base and extra quotes may be managed, when a client may
 * answer a pending quote, and how order origins are labelled.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.domain.OrderStateRules as R
import org.junit.Assert.*
import org.junit.Test

class OrderStateRulesTest {
    @Test
    fun mechanicTransitions() {
        // COTIZADO, ENTREGADO and CANCELADO offer the mechanic no move, and lowercase agendado is
        // unknown, so states match case sensitively.
        mapOf(
            "AGENDADO" to listOf("EN_REVISION", "CANCELADO"), "EN_REVISION" to listOf("CANCELADO"),
            "APROBADO" to listOf("EN_REPARACION"), "RECHAZADO" to listOf("ENTREGADO"),
            "EN_REPARACION" to listOf("LISTO"), "LISTO" to listOf("ENTREGADO"),
            "COTIZADO" to emptyList(), "ENTREGADO" to emptyList(), "CANCELADO" to emptyList(), "agendado" to emptyList(),
        ).forEach { (from, to) -> assertEquals(from, to, R.allowedMechanicTransitions(from)) }
        // isValidMechanicTransition agrees with the lists: LISTO reaches ENTREGADO, but AGENDADO
        // cannot skip to LISTO.
        assertTrue(R.isValidMechanicTransition("LISTO", "ENTREGADO"))
        assertFalse(R.isValidMechanicTransition("AGENDADO", "LISTO"))
    }

    @Test
    fun mechanicQuotes() {
        assertTrue(R.canMechanicManageBaseQuote("EN_REVISION"))
        assertFalse(R.canMechanicManageBaseQuote("AGENDADO"))
        // The extra quote needs one of these three states and both flags true, and either flag
        // alone being false blocks it.
        listOf("EN_REPARACION", "APROBADO", "EN_REVISION").forEach { assertTrue(it, R.canMechanicManageExtraQuote(it, true, true)) }
        assertFalse(R.canMechanicManageExtraQuote("LISTO", true, true))
        assertFalse(R.canMechanicManageExtraQuote("APROBADO", false, true))
        assertFalse(R.canMechanicManageExtraQuote("APROBADO", true, false))
    }

    @Test
    fun clientQuoteResponse() {
        // A client answers only with both flags set and a PENDIENTE quote, and for the default or
        // BASE quote type only while the order is COTIZADO.
        assertTrue(R.canClientRespondQuote(true, true, "PENDIENTE", "COTIZADO"))
        assertFalse(R.canClientRespondQuote(false, true, "PENDIENTE", "COTIZADO"))
        assertFalse(R.canClientRespondQuote(true, false, "PENDIENTE", "COTIZADO"))
        assertFalse(R.canClientRespondQuote(true, true, "APROBADA", "COTIZADO"))
        assertFalse(R.canClientRespondQuote(true, true, "PENDIENTE", "APROBADO", "BASE"))
        // An EXTRA quote is answerable in the three states where the mechanic may manage it but
        // not in COTIZADO, and an unknown type is refused.
        listOf("EN_REPARACION", "APROBADO", "EN_REVISION").forEach { assertTrue(it, R.canClientRespondQuote(true, true, "PENDIENTE", it, "EXTRA")) }
        assertFalse(R.canClientRespondQuote(true, true, "PENDIENTE", "COTIZADO", "EXTRA"))
        assertFalse(R.canClientRespondQuote(true, true, "PENDIENTE", "COTIZADO", "OTRO"))
    }

    @Test
    fun origenLabels() {
        // Known origins get Spanish labels, while an unknown code such as KIOSCO comes back
        // unchanged.
        assertEquals(listOf("Recepción", "Aplicación", "Web", "KIOSCO"), listOf("RECEPCION", "APP", "WEB", "KIOSCO").map(::origenLabel))
    }
}
