package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Decision registrada sobre una cotizacion. Los campos ausentes en el
 * JSON toman su valor por defecto.
 */
@Serializable
data class RespuestaCotizacionDto(
    val id: String = "",
    @SerialName("cotizacion_id") val cotizacionId: String = "",
    val decision: String = "",
    @SerialName("actor_id") val actorId: String? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("resumen_items") val resumenItems: JsonElement? = null,
    @SerialName("importe_aprobado") val importeAprobado: Double? = null
)
