/*
 * Serializable pair of strings, valor and etiqueta, encoded under their property names.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class OpcionPreguntaDto(
    val valor: String,
    val etiqueta: String
)
