/*
 * Models one checklist record for kotlinx.serialization, mapping snake_case keys such as orden_id
 * to camelCase properties.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key: observacion and
 * creadoEn then become null, and versionBase becomes 1.
 */
@Serializable
data class ChecklistRegistroDto(
    val id: String = "",
    @SerialName("orden_id") val ordenId: String = "",
    @SerialName("taller_id") val tallerId: String = "",
    @SerialName("autor_id") val autorId: String = "",
    @SerialName("instalacion_id") val instalacionId: String = "",
    @SerialName("operacion_id") val operacionId: String = "",
    val punto: String = "",
    val estado: String = "",
    val observacion: String? = null,
    @SerialName("version_base") val versionBase: Int = 1,
    @SerialName("creado_en") val creadoEn: String? = null
)
