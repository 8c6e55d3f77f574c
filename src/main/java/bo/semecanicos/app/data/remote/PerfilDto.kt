package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** DTO de un perfil con todos sus campos. */
@Serializable
data class PerfilDto(
    val id: String = "",
    val rol: String = "cliente",
    val nombre: String? = null,
    val telefono: String? = null,
    @SerialName("es_invitado") val esInvitado: Boolean = false,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("actualizado_en") val actualizadoEn: String? = null,
)
