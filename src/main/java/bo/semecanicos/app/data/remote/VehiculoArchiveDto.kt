/*
 * Serializable body holding only a vehicle's archived flag.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class VehiculoArchiveDto(val archivado: Boolean)
