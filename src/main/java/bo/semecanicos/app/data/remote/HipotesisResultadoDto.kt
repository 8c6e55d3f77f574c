/*
 * Serializable record pairing a hypothesis id and name with its certainty score.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class HipotesisResultadoDto(
    val id: String,
    val nombre: String,
    val certeza: Double
)
