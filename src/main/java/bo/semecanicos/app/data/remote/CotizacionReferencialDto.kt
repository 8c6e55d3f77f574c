/*
 * Holds a reference price quote decoded by kotlinx.serialization: optional labour, parts and total
 * money ranges in one currency, the factors applied, and status flags with optional messages.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CotizacionReferencialDto(
    val moneda: String = "BOB",
    @SerialName("mano_obra") val manoObra: RangoMonetarioDto? = null,
    val repuestos: RangoMonetarioDto? = null,
    val total: RangoMonetarioDto? = null,
    @SerialName("factores_aplicados") val factoresAplicados: List<FactorAplicadoDto> = emptyList(),
    @SerialName("requiere_inspeccion") val requiereInspeccion: Boolean = false,
    @SerialName("repuestos_pendientes") val repuestosPendientes: Boolean = false,
    @SerialName("clasificacion_confirmada") val clasificacionConfirmada: Boolean = false,
    @SerialName("mensaje_rango") val mensajeRango: String? = null,
    @SerialName("advertencia_clasificacion") val advertenciaClasificacion: String? = null,
)
