/*
 * Serializable request body that carries one vehicle id under the key p_vehiculo_id.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevocarQrVehiculoParams(
    @SerialName("p_vehiculo_id") val pVehiculoId: String,
)
