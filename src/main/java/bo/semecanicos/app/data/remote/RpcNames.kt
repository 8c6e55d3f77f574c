/*
 * Groups string constants, each spelled exactly as its constant name in lower case, so callers
 * share one spelling instead of repeating literals.
 */
package bo.semecanicos.app.data.remote

/**
 * Each const val is inlined at compile time wherever it is used, so changing a spelling here takes
 * effect only in code recompiled against it.
 */
object RpcNames {
    const val HORARIOS_DISPONIBLES = "horarios_disponibles"
    const val REGISTRAR_DISPOSITIVO = "registrar_dispositivo"
    const val DESACTIVAR_DISPOSITIVO = "desactivar_dispositivo"
    const val CAMBIAR_ESTADO_ORDEN = "cambiar_estado_orden"
    const val RESERVAR_EVIDENCIA = "reservar_evidencia"
    const val PUBLICAR_EVIDENCIA = "publicar_evidencia"
    const val CANCELAR_RESERVA_EVIDENCIA = "cancelar_reserva_evidencia"
    const val RESOLVER_QR_VEHICULO = "resolver_qr_vehiculo"
    const val REVOCAR_QR_VEHICULO = "revocar_qr_vehiculo"
    const val EMITIR_QR_VEHICULO = "emitir_qr_vehiculo"
    const val EMITIR_SEGUIMIENTO = "emitir_seguimiento"
    const val REVOCAR_SEGUIMIENTO = "revocar_seguimiento"
    const val SINCRONIZAR_OPERACION_TALLER = "sincronizar_operacion_taller"
    const val GUARDAR_COTIZACION = "guardar_cotizacion"
    const val GUARDAR_COTIZACION_EXTRA = "guardar_cotizacion_extra"
    const val PUBLICAR_COTIZACION = "publicar_cotizacion"
    const val RETIRAR_COTIZACION = "retirar_cotizacion"
    const val RESPONDER_COTIZACION = "responder_cotizacion"
}
