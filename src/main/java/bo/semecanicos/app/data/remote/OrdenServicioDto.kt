/*
 * Describes one service order as exchanged in JSON, mapping snake_case keys to camelCase
 * properties through SerialName. Every property has a default, so a payload that lacks some keys
 * still decodes. The vehicle snapshot, symptoms and diagnosticoSe fields are kept as raw
 * JsonElement trees rather than typed objects.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An absent key takes its default: currency "BOB", origin "APP", version 1, and empty strings for
 * ids and estado. Optional amounts, dates and texts become null instead.
 */
@Serializable
data class OrdenServicioDto(
    val id: String = "",
    val numero: Long = 0,
    @SerialName("taller_id") val tallerId: String = "",
    @SerialName("perfil_id") val perfilId: String = "",
    @SerialName("vehiculo_id") val vehiculoId: String = "",
    @SerialName("vehiculo_snapshot") val vehiculoSnapshot: JsonElement? = null,
    val sintomas: JsonElement? = null,
    @SerialName("diagnostico_se") val diagnosticoSe: JsonElement? = null,
    @SerialName("diagnostico_final") val diagnosticoFinal: String? = null,
    @SerialName("fue_editado_manualmente") val fueEditadoManualmente: Boolean = false,
    val moneda: String = "BOB",
    @SerialName("rango_estimado_min") val rangoEstimadoMin: Double? = null,
    @SerialName("rango_estimado_max") val rangoEstimadoMax: Double? = null,
    @SerialName("monto_formal_final") val montoFormalFinal: Double? = null,
    val estado: String = "",
    @SerialName("fecha_cita") val fechaCita: String? = null,
    @SerialName("duracion_estimada_min") val duracionEstimadaMin: Int? = null,
    val origen: String = "APP",
    @SerialName("ingreso_confirmado_en") val ingresoConfirmadoEn: String? = null,
    @SerialName("ingreso_confirmado_por") val ingresoConfirmadoPor: String? = null,
    val version: Int = 1,
    @SerialName("cerrado_en") val cerradoEn: String? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("actualizado_en") val actualizadoEn: String? = null
)
