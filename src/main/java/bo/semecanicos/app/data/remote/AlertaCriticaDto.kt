/*
 * Holds one critical alert decoded with kotlinx.serialization, reading the JSON key hipotesis_id
 * into hipotesisId.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing recomendacion key decodes to an empty string instead of failing.
 */
@Serializable
data class AlertaCriticaDto(
    @SerialName("hipotesis_id") val hipotesisId: String,
    val nombre: String,
    val urgencia: String,
    val certeza: Double,
    val recomendacion: String = "",
)
