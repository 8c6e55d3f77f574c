/*
 * Serializable reply whose absent fields decode as autorizado false and vehiculo null.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ResolverQrVehiculoResponse(
    val autorizado: Boolean = false,
    val vehiculo: QrVehiculoResumenDto? = null
)
