package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Respuesta completa del BC de Triage AI.
 * Los campos del BC son snake_case; kotlinx.serialization usa @SerialName.
 */
@Serializable
data class TriagePrediagnosticoResponse(
    @SerialName("estado_flujo")
    val estadoFlujo: String,

    @SerialName("version_bc")
    val versionBc: String = "",

    @SerialName("hipotesis_principal")
    val hipotesisPrincipal: HipotesisResultadoDto,

    val alternativas: List<HipotesisResultadoDto> = emptyList(),

    val urgencia: String,

    val recomendacion: String = "",

    val servicios: List<ServicioCotizadoDto> = emptyList(),

    @SerialName("cotizacion_referencial")
    val cotizacionReferencial: CotizacionReferencialDto,

    /** Duración estimada de la cita en minutos */
    @SerialName("duracion_cita_minutos")
    val duracionCitaMinutos: Int = 60,

    /** Pasos del razonamiento (explicabilidad por diseño). */
    val explicacion: List<TrazaExplicacionDto> = emptyList(),

    @SerialName("seguridad_no_descartada")
    val seguridadNoDescartada: Boolean = false,

    @SerialName("hechos_criticos_desconocidos")
    val hechosCriticosDesconocidos: List<String> = emptyList(),

    /** Advertencia de seguridad; null cuando no viene en la respuesta. */
    @SerialName("advertencia_seguridad")
    val advertenciaSeguridad: String? = null,

    @SerialName("requiere_contacto_urgente")
    val requiereContactoUrgente: Boolean = false,

    /** Mensaje libre para el usuario; null cuando no viene en la respuesta. */
    @SerialName("nota_libre")
    val notaLibre: String? = null,

    /** Aviso legal */
    @SerialName("aviso_legal")
    val avisoLegal: String = ""
)
