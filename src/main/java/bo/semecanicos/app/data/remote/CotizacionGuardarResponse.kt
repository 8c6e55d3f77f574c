/*
 * Holds one decoded JSON reply, mapping snake_case keys onto camelCase properties through
 * kotlinx.serialization.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys without defaults must be present or decoding fails; absent sustituye_a, moneda, total and
 * version take the defaults shown.
 */
@Serializable
data class CotizacionGuardarResponse(
    @SerialName("cotizacion_id") val cotizacionId: String,
    @SerialName("orden_id") val ordenId: String,
    val tipo: String,
    @SerialName("grupo_id") val grupoId: String,
    @SerialName("numero_version") val numeroVersion: Int,
    @SerialName("sustituye_a") val sustituyeA: String? = null,
    val estado: String,
    val moneda: String = "BOB",
    val total: Double = 0.0,
    val version: Int = 1
)
