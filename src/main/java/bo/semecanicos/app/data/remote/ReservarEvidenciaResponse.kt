/*
 * Carries a decoded server reply describing a stored object's path, bucket, reserved byte count,
 * MIME type and state fields.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent bucket or version keys decode to their defaults.
 */
@Serializable
data class ReservarEvidenciaResponse(
    val id: String,
    @SerialName("object_path") val objectPath: String,
    val bucket: String = "evidencias",
    @SerialName("bytes_reservados") val bytesReservados: Int,
    val mime: String,
    val finalidad: String,
    val visibilidad: String,
    val estado: String,
    val version: Int = 1
)
