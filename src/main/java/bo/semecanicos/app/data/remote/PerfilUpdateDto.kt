package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

/** DTO de actualización de perfil: nombre y teléfono. */
@Serializable
data class PerfilUpdateDto(
    val nombre: String,
    val telefono: String,
)
