/*
 * One quote line item (description, optional service code, quantity, unit price) carried as JSON.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding accepts a missing servicio_codigo key because it defaults to null; the other three
 * fields are required.
 */
@Serializable
data class CotizacionItemInput(
    val descripcion: String,
    @SerialName("servicio_codigo") val servicioCodigo: String? = null,
    val cantidad: Double,
    @SerialName("precio_unitario") val precioUnitario: Double
)
