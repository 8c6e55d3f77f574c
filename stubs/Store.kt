// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: the in-memory tables, their columns and defaults, and the row-level access rules (§2.1).
package bo.semecanicos.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Keeps every table as an in-memory list of JSON rows that is filled with column defaults on
 * insert and merged on update, and reports each insert and update through onChange; unlike
 * Postgres, it checks no column types, constraints or foreign keys.
 */
internal class Store {
    /** Every table is a list of JSON rows; all access happens under `synchronized(this)`. */
    val tables = HashMap<String, MutableList<JsonObject>>()
    private var nextHistorialId = 1L
    private var nextNumero = 1000L

    /** Called after every insert/update of a row: (table, type, new, old). Used by realtime. */
    var onChange: (String, String, JsonObject, JsonObject?) -> Unit = { _, _, _, _ -> }

    /**
     * An unknown table name quietly creates an empty table here, whereas Postgres and PostgREST
     * reject a relation that does not exist.
     */
    fun t(name: String): MutableList<JsonObject> = tables.getOrPut(name) { mutableListOf() }
    fun byId(table: String, id: String?): JsonObject? = id?.let { k -> t(table).firstOrNull { it.s("id") == k } }
    fun where(table: String, pred: (JsonObject) -> Boolean): List<JsonObject> = t(table).filter(pred)

    /** Inserts a row, filling every known column with its default. Returns the stored row. */
    fun insert(table: String, values: JsonObject): JsonObject {
        val now = nowIso()
        val row = LinkedHashMap<String, JsonElement>()
        for (c in COLUMNS[table].orEmpty()) {
            row[c] = when (c) {
                "id" -> if (table == "historial_estados") JsonPrimitive(nextHistorialId++) else JsonPrimitive(uuid())
                "numero" -> if (table == "ordenes_servicio") JsonPrimitive(++nextNumero) else JsonNull
                "version" -> JsonPrimitive(1)
                "creado_en", "actualizado_en" -> JsonPrimitive(now)
                else -> DEFAULTS["$table.$c"]?.let { j(it) } ?: JsonNull
            }
        }
        // Keys that are not in COLUMNS are stored as given, unlike Postgres, which rejects a
        // column that does not exist; updateWith merges unknown keys the same way.
        values.forEach { (k, v) -> row[k] = v }
        val stored = JsonObject(row)
        t(table).add(stored)
        onChange(table, "INSERT", stored, null)
        return stored
    }

    /** Replaces the row with the same id by `row + changes` (actualizado_en refreshed). */
    fun update(table: String, id: String, vararg changes: Pair<String, Any?>): JsonObject =
        updateWith(table, id, obj(*changes))

    fun updateWith(table: String, id: String, changes: JsonObject): JsonObject {
        val list = t(table)
        val idx = list.indexOfFirst { it.s("id") == id }
        require(idx >= 0) { "no row $table/$id" }
        val old = list[idx]
        val merged = LinkedHashMap(old).apply {
            putAll(changes)
            if (containsKey("actualizado_en") && !changes.containsKey("actualizado_en")) put("actualizado_en", JsonPrimitive(nowIso()))
        }
        val row = JsonObject(merged)
        list[idx] = row
        onChange(table, "UPDATE", row, old)
        return row
    }

    /**
     * Deleting calls no onChange, so a listener sees no DELETE event, unlike Supabase Realtime,
     * which can report deletes; a missing id is ignored, as in a SQL DELETE that matches no row.
     */
    fun delete(table: String, id: String) { t(table).removeIf { it.s("id") == id } }

    // ---- identity helpers used by the access rules and the RPCs ----

    fun ownedTallerIds(uid: String?): Set<String> =
        if (uid == null) emptySet() else where("talleres") { it.s("owner_id") == uid }.mapNotNull { it.s("id") }.toSet()

    fun isTallerOwner(uid: String?, tallerId: String?) = tallerId != null && tallerId in ownedTallerIds(uid)

    /** The order's client or the owner of the order's taller. */
    fun canSeeOrder(uid: String?, orden: JsonObject?): Boolean =
        orden != null && uid != null && (orden.s("perfil_id") == uid || isTallerOwner(uid, orden.s("taller_id")))

    private fun servesVehicle(uid: String?, vehiculoId: String?): Boolean {
        val mine = ownedTallerIds(uid)
        return mine.isNotEmpty() && t("ordenes_servicio").any { it.s("vehiculo_id") == vehiculoId && it.s("taller_id") in mine }
    }

    fun isVehicleOwner(uid: String?, v: JsonObject?) = uid != null && v?.s("perfil_id") == uid
    fun canActOnVehicle(uid: String?, v: JsonObject?) = v != null && (isVehicleOwner(uid, v) || servesVehicle(uid, v.s("id")))
    fun servesVehicleId(uid: String?, vehiculoId: String?) = servesVehicle(uid, vehiculoId)

    /** SELECT rule per table (§2.1). */
    fun canSee(table: String, row: JsonObject, uid: String?): Boolean {
        if (uid == null) return false
        return when (table) {
            "perfiles" -> row.s("id") == uid
            "vehiculos" -> canActOnVehicle(uid, row)
            "talleres" -> row.b("activo") == true || row.s("owner_id") == uid
            "catalogo_servicios" -> isTallerOwner(uid, row.s("taller_id"))
            "ordenes_servicio" -> canSeeOrder(uid, row)
            "historial_estados" -> canSeeOrder(uid, byId("ordenes_servicio", row.s("orden_id")))
            "cotizaciones" -> canSeeQuote(uid, row)
            "cotizacion_items", "respuestas_cotizacion" ->
                byId("cotizaciones", row.s("cotizacion_id"))?.let { canSeeQuote(uid, it) } == true
            "evidencias" -> {
                val orden = byId("ordenes_servicio", row.s("orden_id"))
                isTallerOwner(uid, orden?.s("taller_id")) || row.s("autor_id") == uid ||
                    (orden?.s("perfil_id") == uid && row.s("estado") == "LISTA" && row.s("visibilidad") == "CLIENTE")
            }
            "notas_tecnicas", "checklist_registros" -> isTallerOwner(uid, row.s("taller_id"))
            "notificaciones" -> row.s("perfil_id") == uid
            else -> false
        }
    }

    private fun canSeeQuote(uid: String, q: JsonObject): Boolean {
        val orden = byId("ordenes_servicio", q.s("orden_id")) ?: return false
        return isTallerOwner(uid, orden.s("taller_id")) || (orden.s("perfil_id") == uid && q.s("estado") != "BORRADOR")
    }

    /** UPDATE rule for the tables the app patches directly; other tables are not writable by PATCH. */
    fun canUpdate(table: String, row: JsonObject, uid: String?): Boolean = uid != null && when (table) {
        "perfiles" -> row.s("id") == uid
        "vehiculos" -> row.s("perfil_id") == uid
        "catalogo_servicios" -> isTallerOwner(uid, row.s("taller_id"))
        "notificaciones" -> row.s("perfil_id") == uid
        else -> false
    }

    companion object {
        /** Tables the app reads through /rest/v1 (others are internal to the stand-in). */
        val PUBLIC_TABLES = setOf(
            "perfiles", "vehiculos", "talleres", "catalogo_servicios", "ordenes_servicio", "historial_estados",
            "cotizaciones", "cotizacion_items", "respuestas_cotizacion", "evidencias", "notas_tecnicas",
            "checklist_registros", "notificaciones",
        )

        private fun cols(s: String) = s.split(",").map { it.trim() }.filter { it.isNotEmpty() }

        val COLUMNS: Map<String, List<String>> = mapOf(
            "perfiles" to cols("id,rol,nombre,telefono,es_invitado,creado_en,actualizado_en"),
            "vehiculos" to cols(
                "id,perfil_id,marca,modelo,anio,anio_aproximado,categoria,origen,complejidad_mecanica,alias,placa," +
                    "archivado,clasificacion_confirmada_por,clasificacion_confirmada_en,version,creado_en,actualizado_en",
            ),
            "talleres" to cols(
                "id,owner_id,slug,nombre,telefono_whatsapp,direccion,zona_horaria,moneda,horario_apertura,horario_cierre," +
                    "dias_atencion,capacidad_bahias,marcas_excluidas,factores_ajuste,activo,version,creado_en,actualizado_en",
            ),
            "catalogo_servicios" to cols(
                "id,taller_id,codigo,nombre,mano_obra_min,mano_obra_max,repuesto_min,repuesto_max,repuesto_pendiente," +
                    "duracion_min,activo,es_demo,creado_en,actualizado_en",
            ),
            "ordenes_servicio" to cols(
                "id,numero,taller_id,perfil_id,vehiculo_id,vehiculo_snapshot,sintomas,diagnostico_se,diagnostico_final," +
                    "fue_editado_manualmente,moneda,rango_estimado_min,rango_estimado_max,monto_formal_final,estado,fecha_cita," +
                    "duracion_estimada_min,origen,ingreso_confirmado_en,ingreso_confirmado_por,operacion_id,version,cerrado_en," +
                    "creado_en,actualizado_en",
            ),
            "historial_estados" to cols("id,orden_id,estado_anterior,estado_nuevo,actor_id,actor_sistema,motivo,creado_en"),
            "cotizaciones" to cols(
                "id,orden_id,tipo,grupo_id,numero_version,sustituye_a,estado,moneda,total,creada_por,publicada_en,version," +
                    "creado_en,actualizado_en",
            ),
            "cotizacion_items" to cols("id,cotizacion_id,orden_visual,descripcion,servicio_codigo,cantidad,precio_unitario,subtotal,creado_en"),
            "respuestas_cotizacion" to cols("id,cotizacion_id,decision,actor_id,creado_en,resumen_items,importe_aprobado"),
            "evidencias" to cols(
                "id,orden_id,autor_id,cotizacion_item_id,finalidad,visibilidad,bytes_reservados,bytes_reales,mime,hash_sha256," +
                    "estado,publicada_en,publicada_por,publicacion_operacion_id,object_path,idempotency_key,version,creado_en," +
                    "confirmado_en,actualizado_en",
            ),
            "notas_tecnicas" to cols("id,orden_id,taller_id,autor_id,instalacion_id,operacion_id,nota,creado_en_cliente,version_base,creado_en"),
            "checklist_registros" to cols(
                "id,orden_id,taller_id,autor_id,instalacion_id,operacion_id,punto,estado,observacion,version_base,creado_en",
            ),
            "notificaciones" to cols("id,perfil_id,orden_id,cotizacion_id,tipo,titulo,cuerpo,leida,creado_en"),
            // Internal tables (not served by /rest/v1; readable by tests through BackendStandIn.rows).
            "dispositivos" to cols("id,perfil_id,instalacion_id,token,plataforma,activo,ultimo_registro_en,creado_en,actualizado_en"),
            "qr_vehiculo" to cols("id,vehiculo_id,token,emitido_por,emitido_en,expira_en,revocado_en"),
            "seguimientos" to cols("id,orden_id,token,emitido_por,emitido_en,expira_en,revocado_en"),
            "operaciones_rpc" to cols("id,rpc,actor_id,resultado,creado_en"),
        )

        private val DEFAULTS: Map<String, Any> = mapOf(
            "perfiles.rol" to "cliente", "perfiles.es_invitado" to false,
            "vehiculos.anio_aproximado" to false, "vehiculos.categoria" to "desconocido", "vehiculos.origen" to "desconocido",
            "vehiculos.archivado" to false,
            "talleres.zona_horaria" to "America/La_Paz", "talleres.moneda" to "BOB", "talleres.dias_atencion" to JsonArray(emptyList()),
            "talleres.capacidad_bahias" to 1, "talleres.marcas_excluidas" to JsonArray(emptyList()),
            "talleres.factores_ajuste" to JsonObject(emptyMap()), "talleres.activo" to true,
            "catalogo_servicios.repuesto_pendiente" to false, "catalogo_servicios.duracion_min" to 30,
            "catalogo_servicios.activo" to true, "catalogo_servicios.es_demo" to false,
            "ordenes_servicio.moneda" to "BOB", "ordenes_servicio.fue_editado_manualmente" to false,
            "ordenes_servicio.origen" to "APP", "ordenes_servicio.estado" to "AGENDADO",
            "cotizaciones.moneda" to "BOB", "cotizaciones.tipo" to "BASE", "cotizaciones.estado" to "BORRADOR",
            "evidencias.visibilidad" to "INTERNA", "evidencias.estado" to "RESERVADA",
            "notificaciones.leida" to false, "dispositivos.activo" to true, "dispositivos.plataforma" to "android",
        )
    }
}
