/*
 * Decodes one entry: type, key and Double factor.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

/**
 * No defaults, so all three keys are required.
 */
@Serializable
data class FactorAplicadoDto(
    val tipo: String,
    val clave: String,
    val factor: Double
)
