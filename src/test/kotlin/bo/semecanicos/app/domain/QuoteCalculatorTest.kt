/*
 * Covers quote arithmetic and the checks on quote lines and catalog entries. Totals are BigDecimal
 * with two decimals, and each line is rounded before summing. validateQuoteItems returns one
 * message per problem, prefixed with the item number. validateCatalogEntry returns a validity flag
 * together with its error list.
 */
package bo.semecanicos.app.domain

import bo.semecanicos.app.domain.QuoteCalculator as Q
import org.junit.Assert.*
import org.junit.Test
import java.math.BigDecimal

class QuoteCalculatorTest {
    private fun item(desc: String = "Aceite", qty: String = "1", price: String = "10") =
        QuoteDraftItem("id", desc, null, BigDecimal(qty), BigDecimal(price))

    private fun cat(
        codigo: String = "CAMBIO_1", nombre: String = "Cambio", moMin: String? = "50", moMax: String? = "80",
        rMin: String? = null, rMax: String? = null, dur: Int? = 60, pendiente: Boolean = false,
    ) = Q.validateCatalogEntry(codigo, nombre, moMin?.toBigDecimal(), moMax?.toBigDecimal(), rMin?.toBigDecimal(), rMax?.toBigDecimal(), dur, pendiente)

    @Test
    fun totalSumsRoundedLineSubtotals() {
        // An empty quote totals 0.00 at scale two, not plain 0.
        assertEquals(BigDecimal("0.00"), Q.computeTotal(emptyList()))
        // 3 x 2.335 = 7.005 -> 7.01 per line
        assertEquals(BigDecimal("17.51"), Q.computeTotal(listOf(item(qty = "3", price = "2.335"), item(price = "10.50"))))
    }

    @Test
    fun itemValidation() {
        // An empty item list is itself one error.
        assertEquals(1, Q.validateQuoteItems(emptyList()).size)
        // A price of 0 is allowed, and the 250-character limit applies after trimming.
        assertTrue(Q.validateQuoteItems(listOf(item(price = "0"), item(desc = "  " + "a".repeat(250) + "  "))).isEmpty())
        val errors = Q.validateQuoteItems(listOf(item(), item(desc = " ", qty = "0", price = "-1"), item(desc = "a".repeat(251))))
        // Messages come in item order, one per broken rule: item 2 gets three and item 3 one for
        // its 251-character description.
        assertEquals(listOf("#2 requiere", "#2 debe", "#2 no", "#3 requiere"), errors.map { Regex("#\\d \\S+").find(it)!!.value })
    }

    @Test
    fun catalogEntryValidAtBoundaries() {
        // Each case sits on an allowed edge: a code trimmed to two characters, a zero labour
        // range, equal parts bounds, durations 15 and 600, a 50-character code, a 120-character
        // name, and pending parts with no parts amounts.
        listOf(
            cat(), cat(codigo = " AB ", nombre = "ab", moMin = "0", moMax = "0", rMin = "5", rMax = "5", dur = 15),
            cat(codigo = "A".repeat(50), nombre = "n".repeat(120), dur = 600), cat(pendiente = true),
        ).forEach { assertTrue(it.errors.toString(), it.valid && it.errors.isEmpty()) }
    }

    @Test
    fun catalogEntryErrors() {
        // Each case breaks exactly one rule: code length, lowercase or hyphen, name length after
        // trimming, a missing labour bound, a parts amount given while pending, a single parts
        // bound, or a missing or out-of-range duration.
        val oneError = listOf(
            cat(codigo = "A"), cat(codigo = "cambio"), cat(codigo = "CAMBIO-1"), cat(codigo = "A".repeat(51)),
            cat(nombre = " a "), cat(nombre = "n".repeat(121)), cat(moMax = null), cat(moMin = null),
            cat(rMin = "1", pendiente = true), cat(rMax = "1"), cat(rMin = "1"),
            cat(dur = null), cat(dur = 14), cat(dur = 601),
        )
        oneError.forEachIndexed { i, r -> assertTrue("$i ${r.errors}", !r.valid && r.errors.size == 1) }
        assertEquals(2, cat(moMin = "1", moMax = "-1").errors.size) // negative and min > max
        // The parts range gives the same two errors.
        assertEquals(2, cat(rMin = "1", rMax = "-1").errors.size)
        // A negative minimum that is still below its maximum counts as only one error.
        assertEquals(1, cat(moMin = "-1", moMax = "0").errors.size)
        // A parts minimum above the maximum, with both non-negative, is one error.
        assertEquals(1, cat(rMin = "6", rMax = "5").errors.size)
    }
}
