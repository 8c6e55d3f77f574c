package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Parámetros para sincronizar una operación.
 * Las claves se serializan con los nombres `p_*`.
 */
@Serializable
data class SincronizarOperacionParams(
    @SerialName("p_operacion_id")     val pOperacionId: String,
    @SerialName("p_orden_id")         val pOrdenId: String,
    @SerialName("p_instalacion_id")   val pInstalacionId: String,
    @SerialName("p_tipo")             val pTipo: String,
    @SerialName("p_version_base")     val pVersionBase: Int,
    @SerialName("p_payload")          val pPayload: JsonObject,
)
