/*
 * Serializable pair of codigo and nombre strings, both required, without defaults.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.Serializable

@Serializable data class ServicioCotizadoDto(val codigo: String, val nombre: String)
