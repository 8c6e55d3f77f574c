/*
 * Serializable reply holding the vehicle id and a count of revocations.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevocarQrVehiculoResponse(
    @SerialName("vehiculo_id") val vehiculoId: String,
    val revocados: Int = 0,
)
