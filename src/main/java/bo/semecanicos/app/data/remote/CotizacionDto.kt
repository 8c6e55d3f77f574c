/*
 * Holds a remote record decoded and encoded with kotlinx.serialization, where @SerialName maps
 * snake_case JSON keys to camelCase properties; every property has a default, so a key absent from
 * the input decodes to that default rather than failing.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys fall back to tipo "BASE", moneda "BOB", empty id and estado, and 1 for both
 * numeroVersion and version, which are separate fields.
 */
@Serializable
data class CotizacionDto(
    val id: String = "",
    @SerialName("orden_id") val ordenId: String = "",
    val tipo: String = "BASE",
    @SerialName("grupo_id") val grupoId: String? = null,
    @SerialName("numero_version") val numeroVersion: Int = 1,
    @SerialName("sustituye_a") val sustituyeA: String? = null,
    val estado: String = "",
    val moneda: String = "BOB",
    val total: Double? = null,
    @SerialName("creada_por") val creadaPor: String? = null,
    @SerialName("publicada_en") val publicadaEn: String? = null,
    val version: Int = 1,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("actualizado_en") val actualizadoEn: String? = null,
)
