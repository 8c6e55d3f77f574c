/*
 * Encodes one order id as JSON under the key p_orden_id.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmitirSeguimientoParams(
    @SerialName("p_orden_id") val pOrdenId: String,
)
