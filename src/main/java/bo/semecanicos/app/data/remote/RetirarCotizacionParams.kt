package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Parámetros para retirar una cotización. */
@Serializable
data class RetirarCotizacionParams(
    @SerialName("p_cotizacion_id") val pCotizacionId: String,
    @SerialName("p_version_esperada") val pVersionEsperada: Int,
    @SerialName("p_operacion_id") val pOperacionId: String,
    @SerialName("p_motivo") val pMotivo: String? = null,
)
