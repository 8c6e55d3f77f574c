/*
 * Carries the serialized arguments for publishing one evidence record, with snake_case wire names.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the operation id may be left out when constructing this; it then stays null.
 */
@Serializable
data class PublicarEvidenciaParams(
    @SerialName("p_evidencia_id")    val pEvidenciaId:    String,
    @SerialName("p_version_esperada") val pVersionEsperada: Int,
    @SerialName("p_operacion_id")    val pOperacionId:    String? = null,
)
