/*
 * Formats money, dates and times for display in Bolivia, and parses timestamps and phone numbers,
 * all tied to the La Paz zone. Amounts are rounded half-up to two decimals before they go through
 * shared DecimalFormat instances that use comma decimals and dot grouping. Every string timestamp
 * helper sends its input through parseInstant. Display helpers show the raw text when it does not
 * parse, and boolean checks return false. Phone input is reduced to eight local digits and given
 * the +591 prefix again.
 */
package bo.semecanicos.app.core.format

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatos y reglas de presentación para Bolivia (Bs. y America/La_Paz). */
object BoliviaFormatters {
    val ZONA_LA_PAZ: ZoneId = ZoneId.of("America/La_Paz")

    /**
     * The separators are set explicitly, so 1234.5 always renders as 1.234,50 whatever the locale
     * data provides.
     */
    private val boliviaSymbols = DecimalFormatSymbols(Locale("es", "BO")).apply {
        decimalSeparator = ','
        groupingSeparator = '.'
    }

    private val decimalFormat = DecimalFormat("#,##0.00", boliviaSymbols)

    /**
     * Used only by formatBobRange, for whole values, so 80.00 prints as 80.
     */
    private val integerFormat = DecimalFormat("#,##0", boliviaSymbols)

    private val dateTimeFormatter = DateTimeFormatter.ofPattern(
        "dd/MM/yyyy HH:mm",
        Locale("es", "BO"),
    ).withZone(ZONA_LA_PAZ)

    private val dateFormatter = DateTimeFormatter.ofPattern(
        "dd/MM/yyyy",
        Locale("es", "BO"),
    ).withZone(ZONA_LA_PAZ)

    private val timeFormatter = DateTimeFormatter.ofPattern(
        "HH:mm",
        Locale("es", "BO"),
    ).withZone(ZONA_LA_PAZ)

    fun formatBob(amount: BigDecimal): String {
        // With HALF_UP, 12.345 becomes 12.35, which prints as "Bs. 12,35"; 12.344 becomes 12.34.
        val scaled = amount.setScale(2, RoundingMode.HALF_UP)
        return "Bs. ${decimalFormat.format(scaled)}"
    }

    /**
     * BigDecimal.valueOf uses the double's shortest string form, so 0.1 stays 0.1 and does not
     * become its long binary expansion.
     */
    fun formatBob(amount: Double): String = formatBob(BigDecimal.valueOf(amount))

    /** Rango de precios: Bs. 80 – 150 (o Bs. 100 si coinciden). */
    fun formatBobRange(min: Double, max: Double): String {
        val minBd = BigDecimal.valueOf(min).setScale(2, RoundingMode.HALF_UP)
        val maxBd = BigDecimal.valueOf(max).setScale(2, RoundingMode.HALF_UP)
        // stripTrailingZeros gives scale zero or below for whole values (80.00 becomes 8E+1, scale
        // -1), so those print without decimals, while 80.50 keeps two.
        val minText = if (minBd.stripTrailingZeros().scale() <= 0) {
            integerFormat.format(minBd)
        } else {
            decimalFormat.format(minBd)
        }
        val maxText = if (maxBd.stripTrailingZeros().scale() <= 0) {
            integerFormat.format(maxBd)
        } else {
            decimalFormat.format(maxBd)
        }
        // The comparison uses the rounded values, so min 99.999 and max 100 both become 100.00 and
        // print as a single "Bs. 100".
        return if (minBd.compareTo(maxBd) == 0) {
            "Bs. $minText"
        } else {
            "Bs. $minText – $maxText"
        }
    }

    fun formatLaPazDateTime(isoTimestamp: String?): String {
        if (isoTimestamp.isNullOrBlank()) return "Sin fecha"
        // Text that cannot be parsed is returned unchanged instead of throwing.
        val instant = parseInstant(isoTimestamp) ?: return isoTimestamp
        return dateTimeFormatter.format(instant)
    }

    fun formatLaPazDate(isoTimestamp: String?): String {
        if (isoTimestamp.isNullOrBlank()) return "Sin fecha"
        val instant = parseInstant(isoTimestamp) ?: return isoTimestamp
        return dateFormatter.format(instant)
    }

    fun formatLaPazTime(isoTimestamp: String?): String {
        if (isoTimestamp.isNullOrBlank()) return "--:--"
        val instant = parseInstant(isoTimestamp) ?: return isoTimestamp
        return timeFormatter.format(instant)
    }

    fun formatEpochLaPaz(epochMs: Long?): String {
        // Null, zero and negative epochs all count as never set.
        if (epochMs == null || epochMs <= 0L) return "Nunca"
        return dateTimeFormatter.format(Instant.ofEpochMilli(epochMs))
    }

    /** Fecha [LocalDate] en la zona de La Paz. */
    fun todayLaPaz(now: Instant = Instant.now()): LocalDate =
        now.atZone(ZONA_LA_PAZ).toLocalDate()

    fun currentYearLaPaz(now: Instant = Instant.now()): Int =
        todayLaPaz(now).year

    /** ISO-8601 con el offset de La Paz. */
    fun buildLaPazIsoTimestamp(date: LocalDate, hour: Int, minute: Int): String =
        ZonedDateTime.of(date.year, date.monthValue, date.dayOfMonth, hour, minute, 0, 0, ZONA_LA_PAZ)
            .toOffsetDateTime()
            .toString()

    /**
     * The boundary is inclusive, so a slot exactly 30 minutes ahead passes; an unparseable
     * timestamp gives false.
     */
    fun isSlotAtLeast30MinutesFuture(isoTimestamp: String, now: Instant = Instant.now()): Boolean {
        val instant = parseInstant(isoTimestamp) ?: return false
        return !instant.isBefore(now.plusSeconds(30L * 60))
    }

    fun isSameLaPazDate(isoTimestamp: String?, targetDate: LocalDate): Boolean {
        // The day is taken in La Paz (UTC-4), so an instant at 02:00 UTC counts as the previous
        // calendar day there.
        val instant = isoTimestamp?.let { parseInstant(it) } ?: return false
        return instant.atZone(ZONA_LA_PAZ).toLocalDate() == targetDate
    }

    fun parseInstant(raw: String): Instant? {
        val trimmed = raw.trim()
        // Each fallback runs only if the previous parse threw. Text without an offset is read as
        // La Paz wall time, and null means all three attempts failed.
        return runCatching { Instant.parse(trimmed) }
            .recoverCatching { ZonedDateTime.parse(trimmed).toInstant() }
            .recoverCatching { LocalDateTime.parse(trimmed).atZone(ZONA_LA_PAZ).toInstant() }
            .getOrNull()
    }

    /** Normaliza celular boliviano a E.164 (+591XXXXXXXX), 8 dígitos desde 6xxxxxxx o 7xxxxxxx. */
    fun normalizeBolivianPhone(raw: String): Result<String> {
        // Only digits and plus signs are kept, so "+591 7123-4567" becomes "+59171234567".
        val digitsOnly = raw.trim().replace(Regex("[^0-9+]"), "")
        val localDigits = when {
            digitsOnly.startsWith("+591") -> digitsOnly.removePrefix("+591")
            // A bare 591 prefix is removed only when exactly 11 characters are present; shorter
            // strings go on unchanged to the length check.
            digitsOnly.startsWith("591") && digitsOnly.length == 11 -> digitsOnly.removePrefix("591")
            else -> digitsOnly.removePrefix("+")
        }
        // A leftover inner plus sign, a wrong length or a first digit other than 6 or 7 all fail
        // here.
        if (localDigits.length != 8 || !(localDigits.startsWith("6") || localDigits.startsWith("7"))) {
            return Result.failure(
                IllegalArgumentException(
                    "Ingresa un celular boliviano válido de 8 dígitos (empieza con 6 o 7, ej. 71234567).",
                ),
            )
        }
        return Result.success("+591$localDigits")
    }
}
