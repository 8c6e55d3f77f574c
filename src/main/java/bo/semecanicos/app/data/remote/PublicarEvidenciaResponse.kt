/*
 * Holds the decoded result of publishing an evidence record, with snake_case keys mapped to Kotlin
 * properties.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to defaults: publicadaEn and publicadaPor become null, version becomes 1 and
 * idempotente becomes false.
 */
@Serializable
data class PublicarEvidenciaResponse(
    val id:             String,
    @SerialName("orden_id")
    val ordenId:        String,
    val visibilidad:   String,
    val estado:         String,
    @SerialName("publicada_en")
    val publicadaEn:    String? = null,
    @SerialName("publicada_por")
    val publicadaPor:   String? = null,
    val version:        Int     = 1,
    val idempotente:    Boolean = false,
)
