/*
 * Wraps one token that serializes as the JSON key p_token.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResolverQrVehiculoParams(
    @SerialName("p_token") val pToken: String
)
