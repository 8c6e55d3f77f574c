package bo.semecanicos.app.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
//  DTOs — Sincronización de Operaciones
// ============================================================

@Serializable
data class SincronizarOperacionResponse(
    val sincronizado: Boolean = false,
    val conflicto: Boolean = false,
    val motivo: String? = null,
    @SerialName("operacion_id") val operacionId: String? = null,
    @SerialName("orden_id") val ordenId: String? = null,
    val tipo: String? = null,
    val entidad: String? = null,
    @SerialName("registro_id") val registroId: String? = null,
    @SerialName("version_base") val versionBase: Int? = null,
    @SerialName("version_servidor") val versionServidor: Int? = null,
    @SerialName("creado_en") val creadoEn: String? = null,
    val idempotente: Boolean = false,
)
