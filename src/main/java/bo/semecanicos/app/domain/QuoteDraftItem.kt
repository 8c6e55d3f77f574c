/*
 * Holds one quote line whose subtotal is recomputed on each read.
 */
package bo.semecanicos.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

data class QuoteDraftItem(
    val idLocal: String,
    val descripcion: String,
    val servicioCodigo: String? = null,
    val cantidad: BigDecimal,
    val precioUnitarioBob: BigDecimal,
) {
    /**
     * E.g. 3 × 2.345 = 7.035, which rounds to 7.04.
     */
    val subtotalBob: BigDecimal
        get() = cantidad.multiply(precioUnitarioBob).setScale(2, RoundingMode.HALF_UP)
}
