package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parametros para guardar una cotizacion extra. */
@Serializable
data class GuardarCotizacionExtraParams(
    @SerialName("p_orden_id") val pOrdenId: String,
    @SerialName("p_items") val pItems: List<CotizacionItemInput>,
    @SerialName("p_grupo_id") val pGrupoId: String? = null,
)
