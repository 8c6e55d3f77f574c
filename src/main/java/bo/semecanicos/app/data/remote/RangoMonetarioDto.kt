package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

/** A money range in the quote's currency. */
@Serializable
data class RangoMonetarioDto(
    val min: Double,
    val max: Double,
)
