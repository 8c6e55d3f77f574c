/*
 * Holds one vehicle record decoded from JSON by kotlinx.serialization, mapping snake_case keys to
 * properties, and builds a readable title from it.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an object missing any key still decodes.
 */
@Serializable
data class VehiculoDto(
    val id: String = "",
    @SerialName("perfil_id") val perfilId: String = "",
    val marca: String = "",
    val modelo: String = "",
    val anio: Int? = null,
    @SerialName("anio_aproximado") val anioAproximado: Boolean = false,
    val categoria: String = "desconocido",
    val origen: String = "desconocido",
    @SerialName("complejidad_mecanica") val complejidadMecanica: String? = null,
    val alias: String? = null,
    val placa: String? = null,
    val archivado: Boolean = false,
    val version: Int = 1,
    @SerialName("clasificacion_confirmada_por") val clasificacionConfirmadaPor: String? = null,
    @SerialName("clasificacion_confirmada_en") val clasificacionConfirmadaEn: String? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
    @SerialName("actualizado_en") val actualizadoEn: String? = null,
) {
    fun displayTitle(): String {
        // A null year adds nothing, so no empty parentheses appear.
        val yearPart = anio?.let { " ($it)" } ?: ""
        val base = "$marca $modelo$yearPart"
        // A null or blank alias is dropped; e.g. alias "Trabajo", marca "Toyota", modelo "Hilux",
        // anio 2015 gives "Trabajo · Toyota Hilux (2015)".
        return if (!alias.isNullOrBlank()) "$alias · $base" else base
    }
}
