package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Línea de una cotización. */
@Serializable
data class CotizacionItemDto(
    val id: String = "",
    @SerialName("cotizacion_id") val cotizacionId: String = "",
    @SerialName("orden_visual") val ordenVisual: Int = 1,
    val descripcion: String = "",
    @SerialName("servicio_codigo") val servicioCodigo: String? = null,
    val cantidad: Double = 0.0,
    @SerialName("precio_unitario") val precioUnitario: Double = 0.0,
    val subtotal: Double? = null,
    @SerialName("creado_en") val creadoEn: String? = null
)
