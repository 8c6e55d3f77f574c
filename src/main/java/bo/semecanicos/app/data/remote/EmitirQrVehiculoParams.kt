/*
 * Serializable params with a required, non-null pVehiculoId, encoded under key p_vehiculo_id.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EmitirQrVehiculoParams(
    @SerialName("p_vehiculo_id") val pVehiculoId: String,
)
