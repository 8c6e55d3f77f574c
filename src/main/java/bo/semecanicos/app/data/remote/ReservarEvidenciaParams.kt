package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized keys use the p_-prefixed snake_case names; the local photo id is the idempotency key. */
@Serializable
data class ReservarEvidenciaParams(
    @SerialName("p_orden_id")        val ordenId:        String,
    @SerialName("p_mime")            val mime:           String,
    @SerialName("p_bytes")           val sizeSolicitado: Int,
    @SerialName("p_finalidad")       val finalidad:      String,
    @SerialName("p_idempotency_key") val idempotencyKey: String,
)
