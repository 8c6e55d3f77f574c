package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Regla de negocio aplicada, su descripción en castellano y su confidence
 * factor.
 */
@Serializable
data class TrazaExplicacionDto(
    val regla: String,
    val descripcion: String,
    val cf: Double,
)
