package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parametros para guardar una cotizacion base. */
@Serializable
data class GuardarCotizacionBaseParams(
    @SerialName("p_orden_id") val pOrdenId: String,
    @SerialName("p_items") val pItems: List<CotizacionItemInput>,
    @SerialName("p_cotizacion_id") val pCotizacionId: String? = null,
)
