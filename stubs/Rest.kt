// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: /rest/v1/<table> GET (select, eq filters, order), POST (insert) and PATCH (update) (§2).
package bo.semecanicos.stubs

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonElement
import java.time.OffsetDateTime

internal class RestService(private val store: Store, private val rpc: RpcService) {

    private fun checkTable(table: String): List<String> {
        if (table !in Store.PUBLIC_TABLES) pg("PGRST205", "Could not find the table 'public.$table' in the schema cache")
        return Store.COLUMNS.getValue(table)
    }

    private fun project(table: String, rows: List<JsonObject>, select: String?): JsonArray {
        val all = Store.COLUMNS.getValue(table)
        if (select == null || select.trim() == "*") return JsonArray(rows)
        // Only bare column names are accepted. PostgREST select syntax such as `alias:col`,
        // `col::cast` or an embedded relation like `tabla(*)` fails here with 42703, although
        // PostgREST serves it.
        val wanted = select.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        wanted.firstOrNull { it !in all }?.let { pg("42703", "column $table.$it does not exist") }
        return JsonArray(rows.map { r -> JsonObject(LinkedHashMap<String, JsonElement>().apply { wanted.forEach { put(it, r[it] ?: JsonNull) } }) })
    }

    /** Applies the `<col>=eq.<value>` filters; any other operator is refused. */
    private fun filtered(table: String, rows: List<JsonObject>, params: Map<String, String>): List<JsonObject> {
        val cols = Store.COLUMNS.getValue(table)
        // limit and offset are removed from the filters but applied nowhere, so every matching row
        // is returned. PostgREST pages the result with them. on_conflict and columns are likewise
        // ignored here.
        val filters = params.filterKeys { it !in setOf("select", "order", "columns", "limit", "offset", "on_conflict") }
        return filters.entries.fold(rows) { acc, (col, expr) ->
            if (col !in cols) pg("42703", "column $table.$col does not exist")
            // Any operator other than eq gets PGRST100 in this stub. PostgREST also accepts
            // operators such as neq, gt, lt, in, is and like.
            if (!expr.startsWith("eq.")) pg("PGRST100", "\"failed to parse filter ($expr)\" (line 1, column 1)")
            val v = expr.removePrefix("eq.")
            acc.filter { r -> val e = r[col]; e != null && e !is JsonNull && e.str() == v }
        }
    }

    private fun ordered(rows: List<JsonObject>, order: String?): List<JsonObject> {
        if (order.isNullOrBlank()) return rows
        var result = rows
        // Apply the keys in reverse so that the first one dominates (stable sort).
        for (term in order.split(",").reversed()) {
            val parts = term.split(".")
            val col = parts[0]
            val desc = parts.getOrNull(1) == "desc"
            val nullsFirst = parts.contains("nullsfirst") || (desc && !parts.contains("nullslast"))
            val (nulls, vals) = result.partition { it[col] == null || it[col] is JsonNull }
            val sorted = vals.sortedWith { x, y -> compareValues(x[col].str(), y[col].str()) }.let { if (desc) it.reversed() else it }
            result = if (nullsFirst) nulls + sorted else sorted + nulls
        }
        return result
    }

    /**
     * Each pair of values is compared as numbers, then as timestamps, then as text, without regard
     * to the column's type. A text column holding "9" and "10" therefore sorts 9 before 10 here,
     * where PostgreSQL text ordering puts "10" first.
     */
    private fun compareValues(a: String?, b: String?): Int {
        val na = a?.toDoubleOrNull(); val nb = b?.toDoubleOrNull()
        if (na != null && nb != null) return na.compareTo(nb)
        val ta = runCatching { OffsetDateTime.parse(a) }.getOrNull(); val tb = runCatching { OffsetDateTime.parse(b) }.getOrNull()
        if (ta != null && tb != null) return ta.toInstant().compareTo(tb.toInstant())
        return (a ?: "").compareTo(b ?: "")
    }

    fun select(table: String, params: Map<String, String>, uid: String?): JsonArray {
        checkTable(table)
        val visible = store.t(table).filter { store.canSee(table, it, uid) }
        return project(table, ordered(filtered(table, visible, params), params["order"]), params["select"])
    }

    fun insert(table: String, params: Map<String, String>, body: JsonObject?, bodyList: JsonArray?, uid: String?): JsonArray {
        val cols = checkTable(table)
        val input = bodyList?.map { it as? JsonObject ?: pg("22023", "Se esperaba un objeto JSON.") } ?: listOfNotNull(body)
        val created = input.map { values ->
            values.keys.firstOrNull { it !in cols }?.let { pg("PGRST204", "Could not find the '$it' column of '$table' in the schema cache") }
            when (table) {
                "vehiculos" -> {
                    if (uid == null || values.s("perfil_id") != uid) rls(table)
                    validateVehicle(values)
                    store.insert(table, values.minus("id", "version", "clasificacion_confirmada_por", "clasificacion_confirmada_en"))
                }
                "catalogo_servicios" -> {
                    if (!store.isTallerOwner(uid, values.s("taller_id"))) rls(table)
                    val clean = validateCatalog(values, null)
                    store.insert(table, clean.minus("id", "es_demo"))
                }
                else -> rls(table)
            }
        }
        return project(table, created, params["select"])
    }

    fun update(table: String, params: Map<String, String>, changes: JsonObject, uid: String?): JsonArray {
        val cols = checkTable(table)
        changes.keys.firstOrNull { it !in cols }?.let { pg("PGRST204", "Could not find the '$it' column of '$table' in the schema cache") }
        if (table !in setOf("perfiles", "vehiculos", "catalogo_servicios", "notificaciones")) pg("42501", "permission denied for table $table")
        val allowed = when (table) {
            "perfiles" -> setOf("nombre", "telefono")
            "notificaciones" -> setOf("leida")
            "vehiculos" -> setOf("marca", "modelo", "anio", "anio_aproximado", "categoria", "origen", "complejidad_mecanica", "alias", "placa", "archivado")
            else -> setOf("codigo", "nombre", "mano_obra_min", "mano_obra_max", "repuesto_min", "repuesto_max", "repuesto_pendiente", "duracion_min", "activo")
        }
        changes.keys.firstOrNull { it !in allowed }?.let { pg("42501", "permission denied for column $it of table $table") }
        val targets = filtered(table, store.t(table).filter { store.canUpdate(table, it, uid) }, params)
        val updated = targets.map { old ->
            val id = old.s("id")!!
            when (table) {
                "perfiles" -> store.updateWith(table, id, validatePerfil(changes))
                "notificaciones" -> store.updateWith(table, id, changes)
                "vehiculos" -> updateVehicle(old, changes)
                else -> store.updateWith(table, id, validateCatalog(old.with(*changes.map { it.key to it.value }.toTypedArray()), id).filterKeys(changes.keys + setOf("repuesto_min", "repuesto_max")))
            }
        }
        return project(table, updated, params["select"])
    }

    private fun rls(table: String): Nothing = pg("42501", "new row violates row-level security policy for table \"$table\"")

    private fun JsonObject.minus(vararg keys: String) = JsonObject(filterKeys { it !in keys })
    private fun JsonObject.filterKeys(keys: Set<String>) = JsonObject(filter { it.key in keys })

    private fun validatePerfil(c: JsonObject): JsonObject {
        c.s("nombre")?.let { if (it.isBlank() || it.length > 100) pg("22023", "El nombre debe tener entre 1 y 100 caracteres.") }
        c.s("telefono")?.let { if (!Regex("^\\+591[67]\\d{7}$").matches(it)) pg("22023", "Teléfono inválido: use +591 seguido de 8 dígitos.") }
        return c
    }

    private fun validateVehicle(v: JsonObject) {
        if (v.containsKey("marca") && v.s("marca").isNullOrBlank()) pg("22023", "La marca es obligatoria.")
        if (v.containsKey("modelo") && v.s("modelo").isNullOrBlank()) pg("22023", "El modelo es obligatorio.")
        v.s("categoria")?.let { if (it !in CATEGORIAS) pg("22023", "Categoría de vehículo inválida: $it") }
        v.s("origen")?.let { if (it !in ORIGENES) pg("22023", "Origen de vehículo inválido: $it") }
    }

    private fun updateVehicle(old: JsonObject, changes: JsonObject): JsonObject {
        validateVehicle(changes)
        var c = changes.with("version" to (old.i("version") ?: 1) + 1)
        val reclassified = (changes.containsKey("categoria") && changes.s("categoria") != old.s("categoria")) ||
            (changes.containsKey("origen") && changes.s("origen") != old.s("origen"))
        if (reclassified) c = c.with("clasificacion_confirmada_por" to null, "clasificacion_confirmada_en" to null)
        if (changes.b("archivado") == true && old.b("archivado") != true) rpc.revokeQrTokens(old.s("id")!!)
        return store.updateWith("vehiculos", old.s("id")!!, c)
    }

    /** Checks a full catalog row; duplicate codigo in the same taller → 23505. */
    private fun validateCatalog(v: JsonObject, selfId: String?): JsonObject {
        val codigo = v.s("codigo").orEmpty()
        if (!Regex("^[A-Z0-9_]{2,50}$").matches(codigo)) pg("22023", "Código inválido: use A-Z, 0-9 y _ (2 a 50).")
        if (v.s("nombre").orEmpty().trim().length !in 2..120) pg("22023", "El nombre debe tener entre 2 y 120 caracteres.")
        val moMin = v.d("mano_obra_min") ?: -1.0; val moMax = v.d("mano_obra_max") ?: -1.0
        if (moMin < 0 || moMax < moMin) pg("22023", "Rango de mano de obra inválido.")
        (v.i("duracion_min") ?: 30).let { if (it !in 15..600) pg("22023", "La duración debe estar entre 15 y 600 minutos.") }
        val dup = store.t("catalogo_servicios").any { it.s("taller_id") == v.s("taller_id") && it.s("codigo") == codigo && it.s("id") != selfId }
        if (dup) pg("23505", "duplicate key value violates unique constraint \"catalogo_servicios_taller_id_codigo_key\"")
        return if (v.b("repuesto_pendiente") == true) v.with("repuesto_min" to null, "repuesto_max" to null) else v
    }

    companion object {
        val CATEGORIAS = setOf("sedan_compacto", "suv_4x4", "pickup_carga", "utilitario", "deportivo", "desconocido")
        val ORIGENES = setOf("japones_coreano", "americano", "europeo", "chino", "desconocido")
    }
}
