package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Serialized keys use the p_-prefixed snake_case names. */
@Serializable
data class RegistrarDispositivoParams(
    @SerialName("p_instalacion_id") val pInstalacionId: String,
    @SerialName("p_token")          val pToken:          String,
    @SerialName("p_plataforma")     val pPlataforma:     String,
)
