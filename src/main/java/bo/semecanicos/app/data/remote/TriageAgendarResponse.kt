package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta al agendar un triage.
 */
@Serializable
data class TriageAgendarResponse(
    @SerialName("orden_id") val ordenId: String? = null,
    val numero: Long? = null,
    val estado: String? = null,
    @SerialName("fecha_cita") val fechaCita: String? = null,
    @SerialName("duracion_estimada_min") val duracionEstimadaMin: Int? = null,
    @SerialName("expira_en") val expiraEn: String? = null,
    @SerialName("tracking_token") val trackingToken: String? = null,
    @SerialName("url_seguimiento") val urlSeguimiento: String? = null,
    val idempotente: Boolean = false,
)
