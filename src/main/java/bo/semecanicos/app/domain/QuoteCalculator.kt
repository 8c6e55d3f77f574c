/*
 * Totals quote item subtotals and checks quote items and catalog entries. Each validator returns
 * user-facing Spanish messages and collects every failed rule rather than stopping at the first.
 * The exception is an empty item list, which yields only one message. Money values are BigDecimal,
 * and totals are kept at two decimals with half-up rounding.
 */
package bo.semecanicos.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

object QuoteCalculator {
    fun computeTotal(items: List<QuoteDraftItem>): BigDecimal {
        // Starts from 0.00 and rescales after each addition, so an empty list gives 0.00; e.g.
        // subtotals 10.50 and 4.25 give 14.75.
        return items.fold(BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)) { acc, item ->
            acc.add(item.subtotalBob).setScale(2, RoundingMode.HALF_UP)
        }
    }

    fun validateQuoteItems(items: List<QuoteDraftItem>): List<String> {
        val errors = mutableListOf<String>()
        if (items.isEmpty()) {
            errors.add("Agrega al menos un ítem antes de guardar o publicar.")
            return errors
        }
        // Item numbers in messages are 1-based, and one item can add up to three messages.
        items.forEachIndexed { index, item ->
            if (item.descripcion.isBlank() || item.descripcion.trim().length > 250) {
                errors.add("El ítem #${index + 1} requiere descripción (1..250 caracteres).")
            }
            if (item.cantidad <= BigDecimal.ZERO) {
                errors.add("La cantidad del ítem #${index + 1} debe ser mayor a 0.")
            }
            // A price of zero is allowed, unlike a quantity of zero.
            if (item.precioUnitarioBob < BigDecimal.ZERO) {
                errors.add("El precio del ítem #${index + 1} no puede ser negativo.")
            }
        }
        return errors
    }

    private val CODIGO_REGEX = Regex("^[A-Z0-9_]{2,50}\$")

    fun validateCatalogEntry(
        codigo: String,
        nombre: String,
        manoObraMin: BigDecimal?,
        manoObraMax: BigDecimal?,
        repuestoMin: BigDecimal?,
        repuestoMax: BigDecimal?,
        duracionMin: Int?,
        repuestoPendiente: Boolean = false,
    ): CatalogValidationResult {
        val errors = mutableListOf<String>()
        // The code is trimmed before matching, and lowercase letters fail the pattern instead of
        // being uppercased.
        if (!CODIGO_REGEX.matches(codigo.trim())) {
            errors.add("El código debe tener entre 2 y 50 caracteres en MAYÚSCULAS, números o '_'.")
        }
        if (nombre.isBlank() || nombre.trim().length !in 2..120) {
            errors.add("El nombre es obligatorio (2..120 caracteres).")
        }
        if (manoObraMin == null || manoObraMax == null) {
            errors.add("Debes indicar rango de mano de obra mínimo y máximo.")
        } else {
            if (manoObraMin < BigDecimal.ZERO || manoObraMax < BigDecimal.ZERO) {
                errors.add("Los montos de mano de obra no pueden ser negativos.")
            }
            if (manoObraMin > manoObraMax) {
                errors.add("Mano de obra mínima no puede superar la máxima.")
            }
        }
        val repuestoMinPresent = repuestoMin != null
        val repuestoMaxPresent = repuestoMax != null
        // Pending spare parts forbid either amount. Otherwise both amounts must be given or both
        // left null, and sign and order are only checked when both are present.
        if (repuestoPendiente && (repuestoMinPresent || repuestoMaxPresent)) {
            errors.add("Si repuesto está pendiente de inspección, deja vacíos los montos de repuesto.")
        } else if (repuestoMinPresent != repuestoMaxPresent) {
            errors.add("Repuesto mínimo y máximo deben informarse juntos o dejarse ambos vacíos.")
        } else if (repuestoMin != null && repuestoMax != null) {
            if (repuestoMin < BigDecimal.ZERO || repuestoMax < BigDecimal.ZERO) {
                errors.add("Los montos de repuesto no pueden ser negativos.")
            }
            if (repuestoMin > repuestoMax) {
                errors.add("Repuesto mínimo no puede superar el máximo.")
            }
        }
        // A null duration fails the same check as one outside 15 to 600 minutes.
        if (duracionMin == null || duracionMin !in 15..600) {
            errors.add("La duración estimada debe estar entre 15 y 600 minutos.")
        }
        return CatalogValidationResult(errors.isEmpty(), errors)
    }
}
