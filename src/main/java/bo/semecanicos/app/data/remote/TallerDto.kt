/*
 * Holds one workshop record as JSON read or written by kotlinx.serialization. It has no logic of
 * its own, so code that uses it reads the fields straight from the decoded object.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * SerialName maps each snake_case JSON key to its property. A key that is absent from the input
 * takes the default shown here. For example, a record without zona_horaria or capacidad_bahias
 * decodes with America/La_Paz and 1. factores_ajuste is kept as a raw JsonElement, with no fixed
 * structure.
 */
@Serializable
data class TallerDto(
    val id: String = "",
    @SerialName("owner_id") val ownerId: String? = null,
    val slug: String = "",
    val nombre: String = "",
    @SerialName("telefono_whatsapp") val telefonoWhatsapp: String? = null,
    val direccion: String? = null,
    @SerialName("zona_horaria") val zonaHoraria: String = "America/La_Paz",
    val moneda: String = "BOB",
    @SerialName("horario_apertura") val horarioApertura: String? = null,
    @SerialName("horario_cierre") val horarioCierre: String? = null,
    @SerialName("dias_atencion") val diasAtencion: List<Int> = emptyList(),
    @SerialName("capacidad_bahias") val capacidadBahias: Int = 1,
    @SerialName("marcas_excluidas") val marcasExcluidas: List<String> = emptyList(),
    @SerialName("factores_ajuste") val factoresAjuste: JsonElement? = null,
    val activo: Boolean = true,
    val version: Int = 1,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("actualizado_en") val actualizadoEn: String? = null,
)
