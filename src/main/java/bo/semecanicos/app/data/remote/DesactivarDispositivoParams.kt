/*
 * Serializable params holding an optional pInstalacionId, encoded under key p_instalacion_id and
 * null by default.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DesactivarDispositivoParams(
    @SerialName("p_instalacion_id") val pInstalacionId: String? = null,
)
