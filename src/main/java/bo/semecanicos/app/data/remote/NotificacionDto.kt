/*
 * Holds one notification record for kotlinx.serialization, mapping snake_case JSON keys such as
 * perfil_id and creado_en to Kotlin properties through SerialName.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that omits a field still decodes, giving empty text, false
 * or null.
 */
@Serializable
data class NotificacionDto(
    val id: String = "",
    @SerialName("perfil_id") val perfilId: String = "",
    @SerialName("orden_id") val ordenId: String? = null,
    @SerialName("cotizacion_id") val cotizacionId: String? = null,
    val tipo: String = "",
    val titulo: String = "",
    val cuerpo: String = "",
    val leida: Boolean = false,
    @SerialName("creado_en") val creadoEn: String? = null
)
