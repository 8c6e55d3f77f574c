/*
 * Holds a device record that kotlinx.serialization converts to and from JSON.
 */
package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map through SerialName, and when decoding, missing plataforma, activo or
 * ultimo_registro_en keys take the defaults declared here.
 */
@Serializable
data class RegistrarDispositivoResponse(
    @SerialName("dispositivo_id") val dispositivoId: String,
    @SerialName("instalacion_id") val instalacionId: String,
    val plataforma: String = "android",
    val activo: Boolean = true,
    @SerialName("ultimo_registro_en") val ultimoRegistroEn: String? = null
)
