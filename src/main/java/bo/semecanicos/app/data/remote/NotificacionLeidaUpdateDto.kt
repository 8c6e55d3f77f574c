/*
 * Serializable payload with only leida, which defaults to true when not set.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class NotificacionLeidaUpdateDto(
    val leida: Boolean = true
)
