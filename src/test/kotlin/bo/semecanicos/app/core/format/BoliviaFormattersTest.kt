/*
 * Pins down the output of BoliviaFormatters. It covers boliviano amounts with comma decimals and
 * dot grouping, date and time text in La Paz time, day boundaries and slot timing against a given
 * instant, and normalizing Bolivian mobile numbers into +591 form. Empty and unparseable inputs
 * are checked alongside, so their fallback texts stay fixed.
 */
package bo.semecanicos.app.core.format

import bo.semecanicos.app.core.format.BoliviaFormatters as F
import org.junit.Assert.*
import org.junit.Test
import java.math.BigDecimal
import java.time.Instant
import java.time.LocalDate

class BoliviaFormattersTest {
    @Test
    fun formatsAmountsAndRanges() {
        // Amounts round half up to two places, so 12.345 becomes 12,35 and the double 1.005
        // becomes 1,01. Whole values drop the decimals, and a range whose ends round to the same
        // amount shows one value.
        assertEquals("Bs. 12,35", F.formatBob(BigDecimal("12.345")))
        assertEquals("Bs. 1.234,50", F.formatBob(BigDecimal("1234.5")))
        assertEquals("Bs. 1,01", F.formatBob(1.005)) // decimal text of the double, not its binary value
        assertEquals("Bs. 80 – 150", F.formatBobRange(80.0, 150.0))
        assertEquals("Bs. 80,50 – 1.500", F.formatBobRange(80.5, 1500.0))
        assertEquals("Bs. 100", F.formatBobRange(100.0, 100.004))
    }

    @Test
    fun formatsTimestampsInLaPaz() {
        // A UTC time, an explicit offset and an offset-less time (read as La Paz local) all show
        // as 10:30, four hours behind UTC.
        listOf("2024-03-05T14:30:00Z", " 2024-03-05T16:30:00+02:00 ", "2024-03-05T10:30:00")
            .forEach { assertEquals(it, "05/03/2024 10:30", F.formatLaPazDateTime(it)) }
        // Blank text gives a fixed placeholder, while unparseable text comes back unchanged. 02:00
        // UTC falls on the previous La Paz day, at 22:00.
        assertEquals(listOf("Sin fecha", "ayer"), listOf(" ", "ayer").map(F::formatLaPazDateTime))
        assertEquals(listOf("29/02/2024", "Sin fecha", "xx"), listOf("2024-03-01T02:00:00Z", null, "xx").map(F::formatLaPazDate))
        assertEquals(listOf("22:00", "--:--", "xx"), listOf("2024-03-01T02:00:00Z", "", "xx").map(F::formatLaPazTime))
        // Epoch milliseconds: four hours after the epoch is midnight on day one in La Paz, and
        // null, zero and negative all read as Nunca.
        assertEquals(listOf("01/01/1970 00:00", "Nunca", "Nunca", "Nunca"), listOf(4L * 3600_000, null, 0L, -1L).map(F::formatEpochLaPaz))
    }

    @Test
    fun laPazCalendarAndSlots() {
        // 03:00 UTC on the first day of the year is still 23:00 the evening before in La Paz, so
        // today and the year both belong to the previous year.
        val now = Instant.parse("2025-01-01T03:00:00Z")
        val dec31 = LocalDate.of(2024, 12, 31)
        assertEquals(dec31, F.todayLaPaz(now))
        assertEquals(2024, F.currentYearLaPaz(now))
        assertEquals("2024-03-05T09:00-04:00", F.buildLaPazIsoTimestamp(LocalDate.of(2024, 3, 5), 9, 0))
        // The 30-minute rule is inclusive: exactly 30 minutes ahead passes, one second less fails,
        // and unparseable text fails.
        assertTrue(F.isSlotAtLeast30MinutesFuture("2025-01-01T03:30:00Z", now))
        assertFalse(F.isSlotAtLeast30MinutesFuture("2025-01-01T03:29:59Z", now))
        assertFalse(F.isSlotAtLeast30MinutesFuture("mañana", now))
        assertTrue(F.isSameLaPazDate("2025-01-01T03:00:00Z", dec31))
        // 04:00 UTC is already midnight of the next La Paz day.
        assertFalse(F.isSameLaPazDate("2025-01-01T04:00:00Z", dec31))
        assertFalse(F.isSameLaPazDate(null, dec31))
    }

    @Test
    fun normalizesBolivianMobiles() {
        // Spaces, dashes and an optional +591, 591 or bare + prefix are accepted on 8-digit
        // numbers; the tested ones starting with 6 and 7 pass. A leading 8, wrong lengths and
        // malformed country prefixes fail.
        mapOf("+591 712-34567" to "+59171234567", "71234567" to "+59171234567", "591 6123 4567" to "+59161234567", "+61234567" to "+59161234567")
            .forEach { (raw, e) -> assertEquals(raw, e, F.normalizeBolivianPhone(raw).getOrThrow()) }
        listOf("", "81234567", "7123456", "712345678", "5917123456", "+59181234567", "+5917123456")
            .forEach { assertTrue(it, F.normalizeBolivianPhone(it).isFailure) }
    }
}
