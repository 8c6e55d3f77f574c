/*
 * Decoded triage error body, with modo_fallback mapped from snake_case JSON.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null, so bodies with any subset of keys decode.
 */
@Serializable
data class TriageEdgeError(
    val error: String? = null,
    val codigo: String? = null,
    val mensaje: String? = null,
    @SerialName("modo_fallback") val modoFallback: String? = null,
)
