/*
 * Serializable contradiction record; hechos defaults to an empty list when omitted.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class ContradiccionDetalleDto(
    val id: String,
    val mensaje: String,
    val hechos: List<String> = emptyList()
)
