// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: POST /rest/v1/rpc/<name> (§3). Errors use SQLSTATE-like codes: 42501 not allowed,
// 40001 stale version, 23505 duplicate, P0002 not found, P0001 business rule, 22023 invalid data.
package bo.semecanicos.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

internal class RpcService(private val store: Store) {

    /**
     * Body keys that the handler does not read are ignored, and a missing one that is read through
     * req gives 22023. PostgREST instead chooses the function by its argument names and answers
     * PGRST202 when the keys match no signature.
     */
    fun call(name: String, p: JsonObject, uid: String?): JsonElement {
        val handler = handlers[name] ?: pg("PGRST202", "Could not find the function public.$name in the schema cache")
        val u = uid ?: pg("42501", "No autenticado: inicia sesión para usar $name.")
        return handler(p, u)
    }

    private val handlers: Map<String, (JsonObject, String) -> JsonElement> = mapOf(
        "horarios_disponibles" to ::horariosDisponibles,
        "registrar_dispositivo" to ::registrarDispositivo,
        "desactivar_dispositivo" to ::desactivarDispositivo,
        "cambiar_estado_orden" to ::cambiarEstadoOrden,
        "guardar_cotizacion" to { p, u -> guardarCotizacion(p, u, "BASE") },
        "guardar_cotizacion_extra" to { p, u -> guardarCotizacion(p, u, "EXTRA") },
        "publicar_cotizacion" to ::publicarCotizacion,
        "retirar_cotizacion" to ::retirarCotizacion,
        "responder_cotizacion" to ::responderCotizacion,
        "emitir_qr_vehiculo" to ::emitirQr,
        "revocar_qr_vehiculo" to ::revocarQr,
        "resolver_qr_vehiculo" to ::resolverQr,
        "emitir_seguimiento" to ::emitirSeguimiento,
        "revocar_seguimiento" to ::revocarSeguimiento,
        "reservar_evidencia" to ::reservarEvidencia,
        "publicar_evidencia" to ::publicarEvidencia,
        "cancelar_reserva_evidencia" to ::cancelarReservaEvidencia,
        "sincronizar_operacion_taller" to ::sincronizarOperacion,
    )

    // ---------------------------------------------------------------- shared helpers

    private fun orden(id: String) = store.byId("ordenes_servicio", id) ?: pg("P0002", "Orden no encontrada.")

    private fun ownerOfOrder(uid: String, o: JsonObject) {
        if (!store.isTallerOwner(uid, o.s("taller_id"))) pg("42501", "Acceso denegado: la orden no es de tu taller.")
    }

    private fun checkVersion(row: JsonObject, p: JsonObject) {
        val expected = p.reqInt("p_version_esperada")
        if (row.i("version") != expected) pg("40001", "Conflicto de versión: esperada $expected, actual ${row.i("version")}.")
    }

    /** Replays the stored result when the same p_operacion_id is sent again for the same RPC. */
    private fun once(rpc: String, opId: String?, uid: String, block: () -> JsonObject): JsonObject {
        if (opId.isNullOrBlank()) return block()
        val prev = store.byId("operaciones_rpc", opId)
        if (prev != null) {
            if (prev.s("rpc") != rpc || prev.s("actor_id") != uid) pg("23505", "Operación duplicada: $opId ya se usó.")
            return prev.o("resultado")!!.with("idempotente" to true)
        }
        val result = block()
        store.insert("operaciones_rpc", obj("id" to opId, "rpc" to rpc, "actor_id" to uid, "resultado" to result))
        return result
    }

    /** Moves an order to a new state: bumps version, writes historial_estados, notifies the client. */
    fun setOrderState(o: JsonObject, nuevo: String, actor: String?, motivo: String?, vararg extra: Pair<String, Any?>): JsonObject {
        val changes = mutableListOf<Pair<String, Any?>>("estado" to nuevo, "version" to (o.i("version") ?: 1) + 1)
        if (nuevo == "ENTREGADO" || nuevo == "CANCELADO") changes += "cerrado_en" to nowIso()
        changes += extra
        val updated = store.update("ordenes_servicio", o.s("id")!!, *changes.toTypedArray())
        store.insert(
            "historial_estados",
            obj(
                "orden_id" to o.s("id"), "estado_anterior" to o.s("estado"), "estado_nuevo" to nuevo,
                "actor_id" to actor, "actor_sistema" to if (actor == null) "sistema" else null, "motivo" to motivo,
            ),
        )
        notify(o, null, "ESTADO_ORDEN", "Orden #${o.l("numero")}: $nuevo", "Tu orden pasó a $nuevo.")
        return updated
    }

    fun notify(o: JsonObject, cotizacionId: String?, tipo: String, titulo: String, cuerpo: String) {
        store.insert(
            "notificaciones",
            obj("perfil_id" to o.s("perfil_id"), "orden_id" to o.s("id"), "cotizacion_id" to cotizacionId, "tipo" to tipo, "titulo" to titulo, "cuerpo" to cuerpo),
        )
    }

    // ---------------------------------------------------------------- 3.1 horarios

    private val slotFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:00xxx")

    private fun horariosDisponibles(p: JsonObject, uid: String): JsonElement {
        val taller = store.byId("talleres", p.req("p_taller_id"))?.takeIf { it.b("activo") == true }
            ?: pg("P0002", "Taller no encontrado o inactivo.")
        val fecha = runCatching { LocalDate.parse(p.req("p_fecha")) }.getOrElse { pg("22023", "Fecha inválida (use AAAA-MM-DD).") }
        val dur = p.reqInt("p_duracion_min")
        if (dur !in 15..600) pg("22023", "La duración debe estar entre 15 y 600 minutos.")
        return JsonArray(freeSlots(taller, fecha, dur).map { j(it) })
    }

    fun freeSlots(taller: JsonObject, fecha: LocalDate, dur: Int): List<String> {
        val dias = taller.a("dias_atencion")?.mapNotNull { it.str()?.toIntOrNull() }.orEmpty()
        if (fecha.dayOfWeek.value !in dias) return emptyList()
        val zone = ZoneId.of(taller.s("zona_horaria") ?: "America/La_Paz")
        val open = LocalTime.parse(taller.s("horario_apertura") ?: "08:00")
        val close = LocalTime.parse(taller.s("horario_cierre") ?: "18:00")
        val out = mutableListOf<String>()
        var t = open
        while (!t.plusMinutes(dur.toLong()).isAfter(close) && !t.plusMinutes(dur.toLong()).isBefore(t)) {
            val start = fecha.atTime(t).atZone(zone).toOffsetDateTime()
            if (start.toInstant().isAfter(Instant.now()) && slotFree(taller, start, dur, null)) out += start.format(slotFormat)
            t = t.plusMinutes(30)
            if (t == LocalTime.MIDNIGHT) break
        }
        return out
    }

    /** True when fewer than capacidad_bahias active orders of the taller overlap [start, start+dur). */
    fun slotFree(taller: JsonObject, start: OffsetDateTime, dur: Int, exceptOrderId: String?): Boolean {
        val s = start.toInstant(); val e = s.plus(dur.toLong(), ChronoUnit.MINUTES)
        val busy = store.where("ordenes_servicio") {
            it.s("taller_id") == taller.s("id") && it.s("id") != exceptOrderId && it.s("estado") !in CLOSED_OR_REJECTED
        }.count {
            val os = parseInstant(it.s("fecha_cita")) ?: return@count false
            val oe = os.plus((it.i("duracion_estimada_min") ?: 60).toLong(), ChronoUnit.MINUTES)
            os.isBefore(e) && s.isBefore(oe)
        }
        return busy < (taller.i("capacidad_bahias") ?: 1)
    }

    // ---------------------------------------------------------------- 3.2/3.3 dispositivos

    private fun registrarDispositivo(p: JsonObject, uid: String): JsonElement {
        val inst = p.req("p_instalacion_id")
        val token = p.s("p_token") ?: p.s("p_fcm_token") ?: pg("22023", "Falta el parámetro p_token.")
        val plataforma = p.s("p_plataforma") ?: "android"
        val now = nowIso()
        val existing = store.where("dispositivos") { it.s("perfil_id") == uid && it.s("instalacion_id") == inst }.firstOrNull()
        val row = if (existing != null) {
            store.update("dispositivos", existing.s("id")!!, "token" to token, "plataforma" to plataforma, "activo" to true, "ultimo_registro_en" to now)
        } else {
            store.insert("dispositivos", obj("perfil_id" to uid, "instalacion_id" to inst, "token" to token, "plataforma" to plataforma, "ultimo_registro_en" to now))
        }
        return obj("dispositivo_id" to row.s("id"), "instalacion_id" to inst, "plataforma" to plataforma, "activo" to true, "ultimo_registro_en" to now)
    }

    private fun desactivarDispositivo(p: JsonObject, uid: String): JsonElement {
        val inst = p.s("p_instalacion_id")
        val rows = store.where("dispositivos") { it.s("perfil_id") == uid && it.b("activo") == true && (inst == null || it.s("instalacion_id") == inst) }
        rows.forEach { store.update("dispositivos", it.s("id")!!, "activo" to false) }
        return obj("desactivados" to rows.size, "instalacion_id" to inst)
    }

    // ---------------------------------------------------------------- 3.4 cambiar_estado_orden

    private fun cambiarEstadoOrden(p: JsonObject, uid: String): JsonElement {
        val o = orden(p.req("p_orden_id"))
        ownerOfOrder(uid, o)
        return once("cambiar_estado_orden", p.s("p_operacion_id"), uid) {
            val nuevo = p.req("p_estado_nuevo")
            if (nuevo !in ESTADOS) pg("22023", "Estado desconocido: $nuevo")
            checkVersion(o, p)
            val actual = o.s("estado")!!
            if (nuevo !in TRANSICIONES[actual].orEmpty()) pg("P0001", "Transición no permitida: $actual → $nuevo.")
            if (nuevo == "LISTO" && store.where("cotizaciones") { it.s("orden_id") == o.s("id") && it.s("tipo") == "EXTRA" && it.s("estado") == "PENDIENTE" }.isNotEmpty()) {
                pg("P0001", "Hay un suplemento EXTRA pendiente de respuesta; no se puede marcar LISTO.")
            }
            val extra = p.s("p_diagnostico_final")?.let { arrayOf("diagnostico_final" to it, "fue_editado_manualmente" to true) } ?: emptyArray()
            val updated = setOrderState(o, nuevo, uid, p.s("p_motivo"), *extra)
            obj("orden_id" to updated.s("id"), "estado_anterior" to actual, "estado" to nuevo, "version" to updated.i("version"), "idempotente" to false)
        }
    }

    // ---------------------------------------------------------------- 3.14-3.18 cotizaciones

    private fun guardarCotizacion(p: JsonObject, uid: String, tipo: String): JsonElement {
        val o = orden(p.req("p_orden_id"))
        ownerOfOrder(uid, o)
        val items = (p.a("p_items") ?: pg("22023", "Falta p_items.")).map { it as? JsonObject ?: pg("22023", "Ítem inválido.") }
        if (items.isEmpty()) pg("22023", "La cotización necesita al menos un ítem.")
        items.forEach {
            val desc = it.s("descripcion").orEmpty().trim()
            if (desc.isEmpty() || desc.length > 250) pg("22023", "Descripción de ítem inválida (1 a 250 caracteres).")
            if ((it.d("cantidad") ?: 0.0) <= 0.0) pg("22023", "La cantidad debe ser mayor que cero.")
            if ((it.d("precio_unitario") ?: -1.0) < 0.0) pg("22023", "El precio unitario no puede ser negativo.")
        }
        val quotes = store.where("cotizaciones") { it.s("orden_id") == o.s("id") && it.s("tipo") == tipo }
        val estado = o.s("estado")
        val target: JsonObject? // an existing BORRADOR to overwrite
        var grupo: String? = null
        var numero = 1
        var sustituye: String? = null
        if (tipo == "BASE") {
            if (estado != "EN_REVISION") pg("P0001", "Solo se puede cotizar la orden en EN_REVISION (estado actual: $estado).")
            val id = p.s("p_cotizacion_id")
            target = if (id != null) {
                quotes.firstOrNull { it.s("id") == id } ?: pg("P0002", "Cotización no encontrada.")
            } else quotes.firstOrNull { it.s("estado") == "BORRADOR" }
            if (target != null && target.s("estado") != "BORRADOR") pg("P0001", "Solo se puede editar una cotización en BORRADOR.")
            if (target == null && quotes.any { it.s("estado") in setOf("PENDIENTE", "APROBADA") }) {
                pg("P0001", "Ya hay una cotización BASE publicada o aprobada; retírala antes de crear otra.")
            }
        } else {
            if (estado !in setOf("APROBADO", "EN_REPARACION", "EN_REVISION")) pg("P0001", "No se pueden agregar suplementos en estado $estado.")
            val baseAprobada = store.where("cotizaciones") { it.s("orden_id") == o.s("id") && it.s("tipo") == "BASE" && it.s("estado") == "APROBADA" }
            if (baseAprobada.isEmpty()) pg("P0001", "Se necesita una cotización BASE aprobada antes de un suplemento EXTRA.")
            grupo = p.s("p_grupo_id")
            val inGroup = quotes.filter { grupo != null && it.s("grupo_id") == grupo }
            if (grupo != null && inGroup.isEmpty()) pg("P0002", "Grupo de suplemento no encontrado.")
            if (inGroup.any { it.s("estado") == "PENDIENTE" }) pg("P0001", "El suplemento tiene una versión pendiente; retírala primero.")
            if (inGroup.any { it.s("estado") == "APROBADA" }) pg("P0001", "El suplemento ya fue aprobado; crea un grupo nuevo.")
            target = inGroup.firstOrNull { it.s("estado") == "BORRADOR" }
        }
        val total = round2(items.sumOf { round2((it.d("cantidad") ?: 0.0) * (it.d("precio_unitario") ?: 0.0)) })
        val cot = if (target != null) {
            store.t("cotizacion_items").removeIf { it.s("cotizacion_id") == target.s("id") }
            store.update("cotizaciones", target.s("id")!!, "total" to total, "version" to (target.i("version") ?: 1) + 1)
        } else {
            val scope = if (tipo == "BASE") quotes else quotes.filter { grupo != null && it.s("grupo_id") == grupo }
            val last = scope.maxByOrNull { it.i("numero_version") ?: 0 }
            if (last != null) { numero = (last.i("numero_version") ?: 0) + 1; sustituye = last.s("id") }
            val id = uuid()
            store.insert(
                "cotizaciones",
                obj(
                    "id" to id, "orden_id" to o.s("id"), "tipo" to tipo, "grupo_id" to (grupo ?: id), "numero_version" to numero,
                    "sustituye_a" to sustituye, "estado" to "BORRADOR", "moneda" to (o.s("moneda") ?: "BOB"), "total" to total, "creada_por" to uid,
                ),
            )
        }
        items.forEachIndexed { idx, it ->
            val cantidad = it.d("cantidad")!!; val precio = it.d("precio_unitario")!!
            store.insert(
                "cotizacion_items",
                obj(
                    "cotizacion_id" to cot.s("id"), "orden_visual" to idx + 1, "descripcion" to it.s("descripcion")!!.trim(),
                    "servicio_codigo" to it.s("servicio_codigo"), "cantidad" to cantidad, "precio_unitario" to precio,
                    "subtotal" to round2(cantidad * precio),
                ),
            )
        }
        return obj(
            "cotizacion_id" to cot.s("id"), "orden_id" to cot.s("orden_id"), "tipo" to cot.s("tipo"), "grupo_id" to cot.s("grupo_id"),
            "numero_version" to cot.i("numero_version"), "sustituye_a" to cot.s("sustituye_a"), "estado" to cot.s("estado"),
            "moneda" to cot.s("moneda"), "total" to cot.d("total"), "version" to cot.i("version"),
        )
    }

    private fun cotizacion(id: String) = store.byId("cotizaciones", id) ?: pg("P0002", "Cotización no encontrada.")

    private fun quoteResult(c: JsonObject, o: JsonObject) = obj(
        "cotizacion_id" to c.s("id"), "orden_id" to c.s("orden_id"), "tipo" to c.s("tipo"), "estado" to c.s("estado"),
        "version" to c.i("version"), "estado_orden" to o.s("estado"), "version_orden" to o.i("version"), "idempotente" to false,
    )

    private fun publicarCotizacion(p: JsonObject, uid: String): JsonElement {
        val c = cotizacion(p.req("p_cotizacion_id"))
        var o = orden(c.s("orden_id")!!)
        ownerOfOrder(uid, o)
        return once("publicar_cotizacion", p.s("p_operacion_id"), uid) {
            checkVersion(c, p)
            if (c.s("estado") != "BORRADOR") pg("P0001", "Solo se publica una cotización en BORRADOR.")
            if (c.s("tipo") == "BASE" && o.s("estado") != "EN_REVISION") pg("P0001", "La orden debe estar EN_REVISION para publicar la cotización BASE.")
            val pub = store.update("cotizaciones", c.s("id")!!, "estado" to "PENDIENTE", "publicada_en" to nowIso(), "version" to (c.i("version") ?: 1) + 1)
            if (c.s("tipo") == "BASE") o = setOrderState(o, "COTIZADO", uid, "Cotización BASE publicada")
            notify(o, c.s("id"), "COTIZACION_PUBLICADA", "Nueva cotización ${c.s("tipo")}", "El taller publicó una cotización por ${c.d("total")} ${c.s("moneda")}.")
            quoteResult(pub, o)
        }
    }

    private fun retirarCotizacion(p: JsonObject, uid: String): JsonElement {
        val c = cotizacion(p.req("p_cotizacion_id"))
        var o = orden(c.s("orden_id")!!)
        ownerOfOrder(uid, o)
        return once("retirar_cotizacion", p.s("p_operacion_id"), uid) {
            checkVersion(c, p)
            if (c.s("estado") != "PENDIENTE") pg("P0001", "Solo se retira una cotización PENDIENTE.")
            val ret = store.update("cotizaciones", c.s("id")!!, "estado" to "RETIRADA", "version" to (c.i("version") ?: 1) + 1)
            if (c.s("tipo") == "BASE" && o.s("estado") == "COTIZADO") o = setOrderState(o, "EN_REVISION", uid, p.s("p_motivo") ?: "Cotización retirada")
            quoteResult(ret, o)
        }
    }

    private fun responderCotizacion(p: JsonObject, uid: String): JsonElement {
        val c = cotizacion(p.req("p_cotizacion_id"))
        var o = orden(c.s("orden_id")!!)
        if (o.s("perfil_id") != uid) pg("42501", "Acceso denegado: solo el cliente de la orden puede responder.")
        if (c.s("estado") == "BORRADOR") pg("P0002", "Cotización no encontrada.")
        val aprobar = p.b("p_aprobar") ?: pg("22023", "Falta el parámetro p_aprobar.")
        return once("responder_cotizacion", p.s("p_operacion_id"), uid) {
            checkVersion(c, p)
            if (c.s("estado") != "PENDIENTE") pg("P0001", "La cotización ya no está pendiente (estado: ${c.s("estado")}).")
            val base = c.s("tipo") == "BASE"
            if (base && o.s("estado") != "COTIZADO") pg("P0001", "La orden no está esperando respuesta (estado: ${o.s("estado")}).")
            if (!base && o.s("estado") !in setOf("EN_REPARACION", "APROBADO", "EN_REVISION")) pg("P0001", "La orden no admite responder suplementos en estado ${o.s("estado")}.")
            val decision = if (aprobar) "APROBADA" else "RECHAZADA"
            val upd = store.update("cotizaciones", c.s("id")!!, "estado" to decision, "version" to (c.i("version") ?: 1) + 1)
            val items = store.where("cotizacion_items") { it.s("cotizacion_id") == c.s("id") }.sortedBy { it.i("orden_visual") }
            store.insert(
                "respuestas_cotizacion",
                obj(
                    "cotizacion_id" to c.s("id"), "decision" to decision, "actor_id" to uid,
                    "resumen_items" to items.map { obj("descripcion" to it["descripcion"], "cantidad" to it["cantidad"], "precio_unitario" to it["precio_unitario"], "subtotal" to it["subtotal"]) },
                    "importe_aprobado" to if (aprobar) c.d("total") else 0.0,
                ),
            )
            val monto = store.where("cotizaciones") { it.s("orden_id") == o.s("id") && it.s("estado") == "APROBADA" }.sumOf { it.d("total") ?: 0.0 }
            val montoOrNull: Double? = if (store.where("cotizaciones") { it.s("orden_id") == o.s("id") && it.s("estado") == "APROBADA" }.isEmpty()) null else round2(monto)
            o = if (base) {
                setOrderState(o, if (aprobar) "APROBADO" else "RECHAZADO", uid, "Cotización BASE $decision", "monto_formal_final" to montoOrNull)
            } else {
                store.update("ordenes_servicio", o.s("id")!!, "monto_formal_final" to montoOrNull, "version" to (o.i("version") ?: 1) + 1)
            }
            quoteResult(upd, o)
        }
    }

    // ---------------------------------------------------------------- 3.8-3.10 QR del vehículo

    private fun vehiculo(id: String) = store.byId("vehiculos", id) ?: pg("P0002", "Vehículo no encontrado.")

    fun revokeQrTokens(vehiculoId: String): Int {
        val active = store.where("qr_vehiculo") { it.s("vehiculo_id") == vehiculoId && it.s("revocado_en") == null }
        active.forEach { store.update("qr_vehiculo", it.s("id")!!, "revocado_en" to nowIso()) }
        return active.size
    }

    private fun emitirQr(p: JsonObject, uid: String): JsonElement {
        val v = vehiculo(p.req("p_vehiculo_id"))
        if (!store.canActOnVehicle(uid, v)) pg("42501", "Acceso denegado al vehículo.")
        if (v.b("archivado") == true) pg("P0001", "El vehículo está archivado; no se puede emitir un QR.")
        revokeQrTokens(v.s("id")!!)
        val token = randomHex(32)
        val now = Instant.now()
        val row = store.insert(
            "qr_vehiculo",
            obj("vehiculo_id" to v.s("id"), "token" to token, "emitido_por" to uid, "emitido_en" to now.toString(), "expira_en" to now.plus(365, ChronoUnit.DAYS).toString()),
        )
        return obj("vehiculo_id" to v.s("id"), "qr_token" to token, "url_qr" to "/v#$token", "emitido_en" to row.s("emitido_en"), "expira_en" to row.s("expira_en"))
    }

    private fun revocarQr(p: JsonObject, uid: String): JsonElement {
        val v = vehiculo(p.req("p_vehiculo_id"))
        if (!store.canActOnVehicle(uid, v)) pg("42501", "Acceso denegado al vehículo.")
        return obj("vehiculo_id" to v.s("id"), "revocados" to revokeQrTokens(v.s("id")!!))
    }

    private fun resolverQr(p: JsonObject, uid: String): JsonElement {
        val token = p.s("p_token").orEmpty()
        val no = obj("autorizado" to false)
        if (!Regex("^[0-9a-f]{64}$").matches(token)) return no
        val qr = store.where("qr_vehiculo") { it.s("token") == token }.firstOrNull() ?: return no
        if (qr.s("revocado_en") != null || (parseInstant(qr.s("expira_en"))?.isBefore(Instant.now()) == true)) return no
        val v = store.byId("vehiculos", qr.s("vehiculo_id")) ?: return no
        val propietario = store.isVehicleOwner(uid, v)
        val ownerTaller = store.servesVehicleId(uid, v.s("id"))
        if (!propietario && !ownerTaller) return no
        return obj(
            "autorizado" to true,
            "vehiculo" to obj(
                "id" to v.s("id"), "marca" to v.s("marca"), "modelo" to v.s("modelo"), "anio" to v.i("anio"),
                "anio_aproximado" to (v.b("anio_aproximado") ?: false), "categoria" to (v.s("categoria") ?: "desconocido"),
                "origen" to (v.s("origen") ?: "desconocido"), "alias" to v.s("alias"), "es_propietario" to propietario, "es_owner_taller" to ownerTaller,
            ),
        )
    }

    // ---------------------------------------------------------------- 3.11/3.12 seguimiento

    fun issueTracking(o: JsonObject, uid: String): JsonObject {
        store.where("seguimientos") { it.s("orden_id") == o.s("id") && it.s("revocado_en") == null }
            .forEach { store.update("seguimientos", it.s("id")!!, "revocado_en" to nowIso()) }
        val now = Instant.now()
        return store.insert(
            "seguimientos",
            obj("orden_id" to o.s("id"), "token" to randomHex(32), "emitido_por" to uid, "emitido_en" to now.toString(), "expira_en" to now.plus(30, ChronoUnit.DAYS).toString()),
        )
    }

    private fun emitirSeguimiento(p: JsonObject, uid: String): JsonElement {
        val o = orden(p.req("p_orden_id"))
        if (!store.canSeeOrder(uid, o)) pg("42501", "Acceso denegado a la orden.")
        if (o.s("estado") in setOf("CANCELADO", "ENTREGADO")) pg("P0001", "La orden está cerrada; no se emite enlace de seguimiento.")
        val s = issueTracking(o, uid)
        return obj("orden_id" to o.s("id"), "tracking_token" to s.s("token"), "expira_en" to s.s("expira_en"))
    }

    private fun revocarSeguimiento(p: JsonObject, uid: String): JsonElement {
        val o = orden(p.req("p_orden_id"))
        if (!store.canSeeOrder(uid, o)) pg("42501", "Acceso denegado a la orden.")
        val active = store.where("seguimientos") { it.s("orden_id") == o.s("id") && it.s("revocado_en") == null }
        active.forEach { store.update("seguimientos", it.s("id")!!, "revocado_en" to nowIso()) }
        return obj("orden_id" to o.s("id"), "revocados" to active.size)
    }

    // ---------------------------------------------------------------- 3.5-3.7 evidencias

    private fun evidenceJson(e: JsonObject, vararg extra: Pair<String, Any?>) = obj(
        "id" to e.s("id"), "orden_id" to e.s("orden_id"), "object_path" to e.s("object_path"), "bucket" to "evidencias",
        "bytes_reservados" to e.i("bytes_reservados"), "mime" to e.s("mime"), "finalidad" to e.s("finalidad"),
        "visibilidad" to e.s("visibilidad"), "estado" to e.s("estado"), "version" to e.i("version"),
        "publicada_en" to e.s("publicada_en"), "publicada_por" to e.s("publicada_por"),
    ).with(*extra)

    private fun reservarEvidencia(p: JsonObject, uid: String): JsonElement {
        val key = p.s("p_idempotency_key") ?: p.s("p_operacion_id") ?: pg("22023", "Falta el parámetro p_idempotency_key.")
        store.where("evidencias") { it.s("idempotency_key") == key && it.s("autor_id") == uid }.firstOrNull()
            ?.let { return evidenceJson(it, "idempotente" to true) }
        val o = orden(p.req("p_orden_id"))
        ownerOfOrder(uid, o)
        val mime = p.req("p_mime")
        if (mime !in setOf("image/jpeg", "image/png", "image/webp")) pg("22023", "Tipo de archivo no permitido: $mime")
        val bytes = p.i("p_bytes") ?: p.i("p_size_solicitado") ?: pg("22023", "Falta el parámetro p_bytes.")
        if (bytes !in 1..1_048_576) pg("22023", "Tamaño inválido: máximo 1 MB por foto.")
        if (o.s("estado") in setOf("ENTREGADO", "CANCELADO")) pg("P0001", "La orden está cerrada; no admite nuevas evidencias.")
        val id = uuid()
        val ext = when (mime) { "image/png" -> "png"; "image/webp" -> "webp"; else -> "jpg" }
        val e = store.insert(
            "evidencias",
            obj(
                "id" to id, "orden_id" to o.s("id"), "autor_id" to uid, "finalidad" to (p.s("p_finalidad") ?: "REVISION"),
                "bytes_reservados" to bytes, "mime" to mime, "object_path" to "${o.s("taller_id")}/${o.s("id")}/$id.$ext", "idempotency_key" to key,
            ),
        )
        return evidenceJson(e, "idempotente" to false)
    }

    private fun evidencia(id: String) = store.byId("evidencias", id) ?: pg("P0002", "Evidencia no encontrada.")

    private fun publicarEvidencia(p: JsonObject, uid: String): JsonElement {
        val e = evidencia(p.req("p_evidencia_id"))
        ownerOfOrder(uid, orden(e.s("orden_id")!!))
        val op = p.s("p_operacion_id")
        if (op != null && e.s("publicacion_operacion_id") == op) return evidenceJson(e, "idempotente" to true)
        checkVersion(e, p)
        if (e.s("estado") != "LISTA") pg("P0001", "Solo se publican evidencias confirmadas (LISTA).")
        if (e.s("visibilidad") == "CLIENTE") pg("P0001", "La evidencia ya está publicada para el cliente.")
        val upd = store.update(
            "evidencias", e.s("id")!!, "visibilidad" to "CLIENTE", "publicada_en" to nowIso(), "publicada_por" to uid,
            "publicacion_operacion_id" to op, "version" to (e.i("version") ?: 1) + 1,
        )
        return evidenceJson(upd, "idempotente" to false)
    }

    private fun cancelarReservaEvidencia(p: JsonObject, uid: String): JsonElement {
        val e = evidencia(p.req("p_evidencia_id"))
        val o = orden(e.s("orden_id")!!)
        if (e.s("autor_id") != uid && !store.isTallerOwner(uid, o.s("taller_id"))) pg("42501", "Acceso denegado a la evidencia.")
        if (e.s("estado") != "RESERVADA") pg("P0001", "Solo se cancela una reserva sin confirmar.")
        store.delete("evidencias", e.s("id")!!)
        return obj("evidencia_id" to e.s("id"), "cancelada" to true, "object_path" to e.s("object_path"))
    }

    // ---------------------------------------------------------------- 3.13 sincronizar_operacion_taller

    private fun sincronizarOperacion(p: JsonObject, uid: String): JsonElement {
        val opId = p.req("p_operacion_id")
        val tipo = p.req("p_tipo")
        for (table in listOf("notas_tecnicas", "checklist_registros")) {
            val prev = store.where(table) { it.s("operacion_id") == opId }.firstOrNull() ?: continue
            if (prev.s("autor_id") != uid) pg("23505", "Operación duplicada: $opId pertenece a otra cuenta.")
            return syncResult(prev, table, "sincronizado" to true, "idempotente" to true)
        }
        val o = orden(p.req("p_orden_id"))
        ownerOfOrder(uid, o)
        if (tipo !in setOf("NOTA_TECNICA", "CHECKLIST_ITEM")) pg("22023", "Tipo de operación no soportado: $tipo")
        val base = p.reqInt("p_version_base")
        val current = o.i("version") ?: 1
        if (base != current) {
            return obj(
                "sincronizado" to false, "conflicto" to true, "motivo" to "La orden cambió en el servidor (versión $current, base $base).",
                "operacion_id" to opId, "orden_id" to o.s("id"), "tipo" to tipo, "version_base" to base, "version_servidor" to current, "idempotente" to false,
            )
        }
        val payload = p.o("p_payload") ?: pg("22023", "Falta p_payload.")
        val common = obj("orden_id" to o.s("id"), "taller_id" to o.s("taller_id"), "autor_id" to uid, "instalacion_id" to p.req("p_instalacion_id"), "operacion_id" to opId, "version_base" to base)
        val (table, row) = if (tipo == "NOTA_TECNICA") {
            val nota = payload.s("nota").orEmpty().trim()
            if (nota.isEmpty() || nota.length > 1000) pg("22023", "La nota debe tener entre 1 y 1000 caracteres.")
            val creado = payload.s("createdAtIso") ?: payload.s("creado_en_cliente") ?: nowIso()
            "notas_tecnicas" to store.insert("notas_tecnicas", common.with("nota" to nota, "creado_en_cliente" to creado))
        } else {
            val punto = payload.s("punto").orEmpty().trim()
            val estado = payload.s("estado").orEmpty()
            val obs = payload.s("observacion")
            if (punto.length !in 2..120) pg("22023", "El punto del checklist debe tener entre 2 y 120 caracteres.")
            if (estado !in setOf("OK", "OBSERVACION", "REQUIERE_ATENCION", "NO_APLICA")) pg("22023", "Estado de checklist inválido: $estado")
            if (obs != null && obs.length > 500) pg("22023", "La observación admite hasta 500 caracteres.")
            "checklist_registros" to store.insert("checklist_registros", common.with("punto" to punto, "estado" to estado, "observacion" to obs))
        }
        return syncResult(row, table, "sincronizado" to true, "idempotente" to false)
    }

    private fun syncResult(row: JsonObject, table: String, vararg extra: Pair<String, Any?>): JsonObject {
        val o = store.byId("ordenes_servicio", row.s("orden_id"))
        return obj(
            "conflicto" to false, "operacion_id" to row.s("operacion_id"), "orden_id" to row.s("orden_id"),
            "tipo" to if (table == "notas_tecnicas") "NOTA_TECNICA" else "CHECKLIST_ITEM", "entidad" to table,
            "registro_id" to row.s("id"), "version_base" to row.i("version_base"), "version_servidor" to o?.i("version"), "creado_en" to row.s("creado_en"),
        ).with(*extra)
    }

    companion object {
        val ESTADOS = setOf("AGENDADO", "EN_REVISION", "COTIZADO", "APROBADO", "RECHAZADO", "EN_REPARACION", "LISTO", "ENTREGADO", "CANCELADO")
        val CLOSED_OR_REJECTED = setOf("ENTREGADO", "CANCELADO", "RECHAZADO")

        /** Moves a mechanic may request through cambiar_estado_orden (domain/OrderStateRules.kt). */
        val TRANSICIONES = mapOf(
            "AGENDADO" to setOf("EN_REVISION", "CANCELADO"),
            "EN_REVISION" to setOf("CANCELADO"),
            "APROBADO" to setOf("EN_REPARACION"),
            "RECHAZADO" to setOf("ENTREGADO"),
            "EN_REPARACION" to setOf("LISTO"),
            "LISTO" to setOf("ENTREGADO"),
        )

        fun parseInstant(s: String?): Instant? = s?.let {
            runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() ?: runCatching { Instant.parse(it) }.getOrNull()
        }

    }
}
