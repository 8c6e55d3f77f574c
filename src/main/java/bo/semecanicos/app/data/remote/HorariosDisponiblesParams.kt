/*
 * Serializes p_taller_id and p_fecha as strings and p_duracion_min as an integer into one JSON
 * object.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any of the three keys is absent.
 */
@Serializable
data class HorariosDisponiblesParams(
    @SerialName("p_taller_id")    val pTallerId    : String,
    @SerialName("p_fecha")        val pFecha       : String,
    @SerialName("p_duracion_min") val pDuracionMin : Int
)
