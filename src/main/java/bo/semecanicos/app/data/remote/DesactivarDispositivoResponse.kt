/*
 * Serializable response where a missing desactivados decodes as 0 and a missing instalacion_id
 * decodes as null.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DesactivarDispositivoResponse(
    val desactivados: Int = 0,
    @SerialName("instalacion_id") val instalacionId: String? = null,
)
