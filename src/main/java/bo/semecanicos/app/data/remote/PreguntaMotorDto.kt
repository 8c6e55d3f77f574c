/*
 * Serializable question record; categoria and opciones fall back to empty when the input omits
 * them.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class PreguntaMotorDto(
    val id: String,
    val categoria: String = "",
    val texto: String,
    val tipo: String,
    val opciones: List<OpcionPreguntaDto> = emptyList(),
)
