/*
 * Serializable argument whose single field is written under the key p_orden_id.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevocarSeguimientoParams(
    @SerialName("p_orden_id") val pOrdenId: String,
)
