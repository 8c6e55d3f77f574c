// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: edge functions /functions/v1/triaje-experto and /functions/v1/operaciones-taller (§4),
// and the evidencias storage bucket (§5). Function errors are one-line JSON {"codigo","mensaje"}.
package bo.semecanicos.stubs

import kotlinx.serialization.json.JsonObject
import java.time.Instant
import java.time.OffsetDateTime

internal class FunctionsService(
    private val store: Store,
    private val rpc: RpcService,
    private val rules: JsonObject,
) {
    /** Scheme://host:port the current request came in on; signed URLs point back at it. */
    var origin = ""

    /** Stored objects of the evidencias bucket, by object path. */
    val objects = HashMap<String, ByteArray>()
    private val signed = HashMap<String, Pair<String, Instant>>() // token → (path, expiry)

    fun invoke(name: String, body: JsonObject, uid: String?): JsonObject {
        val u = uid ?: fnErr(401, "NO_AUTENTICADO", "Sesión requerida.")
        val accion = body.s("accion")
        return when (name) {
            "triaje-experto" -> when (accion) {
                "identificar_vehiculo" -> identificarVehiculo(body)
                "diagnosticar" -> diagnosticar(body.s("categoria").orEmpty(), hechos(body), body.s("nota_libre"), body, u)
                "agendar" -> agendar(body, u)
                else -> fnErr(400, "22023", "Acción desconocida: $accion")
            }
            "operaciones-taller" -> when (accion) {
                "confirmar_evidencia" -> confirmarEvidencia(body, u)
                "obtener_url" -> obtenerUrl(body, u)
                else -> fnErr(400, "22023", "Acción desconocida: $accion")
            }
            else -> fnErr(404, "NO_ENCONTRADO", "Función no encontrada: $name")
        }
    }

    // ---------------------------------------------------------------- identificar_vehiculo

    private fun identificarVehiculo(body: JsonObject): JsonObject {
        val texto = body.s("texto").orEmpty().trim()
        if (texto.isEmpty() || texto.length > 80) fnErr(400, "22023", "Describe el vehículo en 1 a 80 caracteres.")
        val words = texto.lowercase().split(Regex("[^a-z0-9áéíóúñ-]+")).filter { it.isNotEmpty() }
        val anio = Regex("\\b(19[5-9]\\d|20\\d\\d)\\b").find(texto)?.value?.toInt()
        var marca: String? = null; var modelo: String? = null; var categoria: String? = null; var origen: String? = null
        val marcas = rules.o("vehiculos") ?: obj()
        for ((clave, info) in marcas) {
            info as JsonObject
            val alias = listOf(clave) + info.a("alias")?.mapNotNull { it.str() }.orEmpty()
            val idx = words.indexOfFirst { it in alias }
            val modelos = info.o("modelos") ?: obj()
            val modeloHit = words.firstOrNull { it in modelos.keys }
            if (idx < 0 && modeloHit == null) continue
            marca = info.s("nombre"); origen = info.s("origen")
            if (modeloHit != null) {
                modelo = modeloHit.replaceFirstChar { it.uppercase() }; categoria = modelos.s(modeloHit)
            } else {
                modelo = words.drop(idx + 1).firstOrNull { it.toIntOrNull() == null }?.replaceFirstChar { it.uppercase() }
            }
            break
        }
        val faltan = listOfNotNull(if (marca == null) "marca" else null, if (modelo == null) "modelo" else null, if (anio == null) "anio" else null)
        return obj(
            "es_especifico" to faltan.isEmpty(), "faltan" to faltan,
            "vehiculo" to obj("marca" to marca, "modelo" to modelo, "anio" to anio, "anio_aproximado" to if (anio != null) false else null, "categoria" to categoria, "origen" to origen),
            "fuente" to "reglas_stand_in",
        )
    }

    // ---------------------------------------------------------------- diagnosticar

    private fun hechos(body: JsonObject): Map<String, String> = body.o("hechos")?.mapValues { it.value.str().orEmpty() }.orEmpty()

    /** Checks the taller and the vehicle of a triage call; returns them. */
    private fun contexto(body: JsonObject, uid: String): Pair<JsonObject, JsonObject> {
        val taller = store.byId("talleres", body.s("taller_id"))?.takeIf { it.b("activo") == true }
            ?: fnErr(404, "NO_ENCONTRADO", "Taller no encontrado o inactivo.")
        val v = store.byId("vehiculos", body.s("vehiculo_id")) ?: fnErr(404, "NO_ENCONTRADO", "Vehículo no encontrado.")
        if (v.s("perfil_id") != uid) fnErr(403, "NO_AUTORIZADO", "El vehículo no pertenece a tu cuenta.")
        if (body.s("categoria") !in categorias().keys) fnErr(400, "22023", "Categoría de síntoma desconocida: ${body.s("categoria")}")
        val excluidas = taller.a("marcas_excluidas")?.mapNotNull { it.str()?.lowercase() }.orEmpty()
        if (v.s("marca")?.lowercase() in excluidas) fnErr(400, "P0001", "El taller no atiende la marca ${v.s("marca")}.")
        return taller to v
    }

    private fun categorias(): JsonObject = rules.o("categorias") ?: obj()

    /** Runs the rule table for a category over the facts: PREGUNTA, CONTRADICCION_DETECTADA or PREDIAGNOSTICO_LISTO. */
    fun diagnosticar(categoria: String, hechos: Map<String, String>, nota: String?, body: JsonObject, uid: String): JsonObject {
        val (taller, vehiculo) = contexto(body, uid)
        val cat = categorias().o(categoria)!!
        val version = rules.s("version_bc") ?: "stand-in"
        val maxPreguntas = rules.i("max_preguntas") ?: 7
        fun matches(cond: JsonObject?) = cond == null || cond.all { (k, v) -> hechos[k] == v.str() }

        for (c in cat.a("contradicciones").orEmpty().map { it as JsonObject }) {
            val cond = c.o("hechos")!!
            if (cond.all { (k, v) -> hechos[k] == v.str() }) {
                return obj(
                    "estado_flujo" to "CONTRADICCION_DETECTADA", "version_bc" to version,
                    "contradiccion" to obj("id" to c.s("id"), "mensaje" to c.s("mensaje"), "hechos" to cond.keys.toList()),
                    "alertas_criticas" to hipotesis(cat, hechos).filter { it.s("urgencia") == "CRITICA" && it.d("certeza")!! > 0.5 }.map {
                        obj("hipotesis_id" to it.s("id"), "nombre" to it.s("nombre"), "urgencia" to "CRITICA", "certeza" to it.d("certeza"), "recomendacion" to it.s("recomendacion").orEmpty())
                    },
                )
            }
        }
        val preguntas = cat.a("preguntas").orEmpty().map { it as JsonObject }.filter { matches(it.o("cuando")) }
        val respondidas = preguntas.count { it.s("id") in hechos }
        val siguiente = preguntas.firstOrNull { it.s("id") !in hechos }
        if (siguiente != null && respondidas < maxPreguntas) {
            val tipo = siguiente.s("tipo") ?: "SI_NO"
            val opciones = siguiente.a("opciones")?.map { it as JsonObject }
                ?: listOf(obj("valor" to "true", "etiqueta" to "Sí"), obj("valor" to "false", "etiqueta" to "No"))
            return obj(
                "estado_flujo" to "PREGUNTA", "version_bc" to version,
                "pregunta" to obj("id" to siguiente.s("id"), "categoria" to categoria, "texto" to siguiente.s("texto"), "tipo" to tipo, "opciones" to opciones),
                "porque" to (siguiente.s("porque") ?: "Ayuda a distinguir entre las causas posibles."),
                "regla_objetivo" to (siguiente.s("regla") ?: ""), "preguntas_respondidas" to respondidas, "max_preguntas" to maxPreguntas,
            )
        }
        return prediagnostico(cat, hechos, nota, taller, vehiculo, version)
    }

    /** Every hypothesis of the category with its certainty from the matching rules, best first. */
    private fun hipotesis(cat: JsonObject, hechos: Map<String, String>): List<JsonObject> =
        cat.a("hipotesis").orEmpty().map { it as JsonObject }.map { h ->
            val hits = h.a("reglas").orEmpty().map { it as JsonObject }.filter { r -> hechos[r.s("hecho")] == r.s("valor") }
            val certeza = round2((h.d("base") ?: 0.1) + hits.sumOf { it.d("cf") ?: 0.0 }).coerceIn(0.05, 0.95)
            h.with("certeza" to certeza, "hits" to hits)
        }.sortedByDescending { it.d("certeza") }

    private fun prediagnostico(cat: JsonObject, hechos: Map<String, String>, nota: String?, taller: JsonObject, vehiculo: JsonObject, version: String): JsonObject {
        val hs = hipotesis(cat, hechos)
        val principal = hs.first()
        val criticos = cat.a("hechos_criticos")?.mapNotNull { it.str() }.orEmpty()
        val criticoActivo = criticos.any { hechos[it] == "true" }
        val urgencia = if (criticoActivo) "CRITICA" else principal.s("urgencia") ?: "MEDIA"
        val catalogo = store.where("catalogo_servicios") { it.s("taller_id") == taller.s("id") && it.b("activo") == true }
        val defaults = rules.o("servicios") ?: obj()
        val servicios = principal.a("servicios").orEmpty().mapNotNull { it.str() }.map { codigo ->
            catalogo.firstOrNull { it.s("codigo") == codigo } ?: defaults.o(codigo)?.with("codigo" to codigo) ?: obj("codigo" to codigo, "nombre" to codigo, "mano_obra_min" to 0, "mano_obra_max" to 0, "duracion_min" to 60)
        }
        val origen = vehiculo.s("origen") ?: "desconocido"
        val factores = mutableListOf<JsonObject>()
        var factor = 1.0
        (rules.o("factores_origen")?.d(origen))?.takeIf { it != 1.0 }?.let { factor *= it; factores += obj("tipo" to "origen", "clave" to origen, "factor" to it) }
        taller.o("factores_ajuste")?.forEach { (k, v) -> v.str()?.toDoubleOrNull()?.let { factor *= it; factores += obj("tipo" to "taller", "clave" to k, "factor" to it) } }
        val pendientes = servicios.any { it.b("repuesto_pendiente") == true || it.d("repuesto_min") == null }
        val moMin = round2(servicios.sumOf { it.d("mano_obra_min") ?: 0.0 } * factor)
        val moMax = round2(servicios.sumOf { it.d("mano_obra_max") ?: 0.0 } * factor)
        val reMin = round2(servicios.sumOf { it.d("repuesto_min") ?: 0.0 } * factor)
        val reMax = round2(servicios.sumOf { it.d("repuesto_max") ?: 0.0 } * factor)
        val confirmada = vehiculo.s("clasificacion_confirmada_por") != null
        val duracion = servicios.sumOf { it.i("duracion_min") ?: 60 }.coerceIn(30, 600)
        return obj(
            "estado_flujo" to "PREDIAGNOSTICO_LISTO", "version_bc" to version,
            "hipotesis_principal" to hyp(principal), "alternativas" to hs.drop(1).filter { it.d("certeza")!! >= 0.2 }.map { hyp(it) },
            "urgencia" to urgencia, "recomendacion" to (principal.s("recomendacion") ?: ""),
            "servicios" to servicios.map { obj("codigo" to it.s("codigo"), "nombre" to it.s("nombre")) },
            "cotizacion_referencial" to obj(
                "moneda" to (taller.s("moneda") ?: "BOB"), "mano_obra" to obj("min" to moMin, "max" to moMax),
                "repuestos" to obj("min" to reMin, "max" to reMax), "total" to obj("min" to round2(moMin + reMin), "max" to round2(moMax + reMax)),
                "factores_aplicados" to factores, "requiere_inspeccion" to (principal.b("requiere_inspeccion") ?: false),
                "repuestos_pendientes" to pendientes, "clasificacion_confirmada" to confirmada,
                "mensaje_rango" to "Rango referencial; el precio formal llega con la cotización del taller.",
                "advertencia_clasificacion" to if (confirmada) null else "La clasificación del vehículo no fue confirmada por un mecánico.",
            ),
            "duracion_cita_minutos" to duracion,
            "explicacion" to principal.a("hits").orEmpty().map { it as JsonObject }.map {
                obj("regla" to it.s("id"), "descripcion" to it.s("descripcion"), "cf" to it.d("cf"))
            }.ifEmpty { listOf(obj("regla" to "BASE", "descripcion" to "Hipótesis más frecuente para la categoría.", "cf" to principal.d("certeza"))) },
            "seguridad_no_descartada" to (criticoActivo || urgencia == "CRITICA"),
            "hechos_criticos_desconocidos" to criticos.filter { it !in hechos },
            "advertencia_seguridad" to if (criticoActivo) (cat.s("advertencia_seguridad") ?: "No conduzcas el vehículo hasta revisarlo.") else null,
            "requiere_contacto_urgente" to criticoActivo, "nota_libre" to nota,
            "aviso_legal" to (rules.s("aviso_legal") ?: "Prediagnóstico orientativo; no reemplaza la revisión del taller."),
        )
    }

    private fun hyp(h: JsonObject) = obj("id" to h.s("id"), "nombre" to h.s("nombre"), "certeza" to h.d("certeza"))

    // ---------------------------------------------------------------- agendar

    private fun agendar(body: JsonObject, uid: String): JsonObject {
        val opId = body.s("operacion_id")?.takeIf { it.isNotBlank() } ?: fnErr(400, "22023", "Falta operacion_id.")
        store.where("ordenes_servicio") { it.s("operacion_id") == opId }.firstOrNull()?.let { prev ->
            if (prev.s("perfil_id") != uid) fnErr(409, "23505", "Operación duplicada.")
            return agendarResult(prev, true)
        }
        val (taller, vehiculo) = contexto(body, uid)
        val perfil = store.byId("perfiles", uid)
        if (perfil?.s("nombre").isNullOrBlank() || perfil?.s("telefono").isNullOrBlank()) {
            fnErr(400, "P0001", "Completa tu nombre y teléfono en el perfil antes de agendar.")
        }
        if (vehiculo.b("archivado") == true) fnErr(400, "P0001", "El vehículo está archivado.")
        val activas = store.where("ordenes_servicio") { it.s("perfil_id") == uid && it.s("estado") == "AGENDADO" }.size
        if (activas >= 3) fnErr(400, "P0001", "Ya tienes 3 citas agendadas; alcanzaste el máximo.")
        val fechaTexto = body.s("fecha_cita").orEmpty()
        val fecha = runCatching { OffsetDateTime.parse(fechaTexto) }.getOrNull() ?: fnErr(400, "22023", "fecha_cita inválida: $fechaTexto")
        val categoria = body.s("categoria").orEmpty()
        val nota = body.s("nota_libre")
        val dx = diagnosticar(categoria, hechos(body), nota, body, uid)
        val listo = dx.s("estado_flujo") == "PREDIAGNOSTICO_LISTO"
        val duracion = if (listo) dx.i("duracion_cita_minutos") ?: 60 else 60
        val zone = java.time.ZoneId.of(taller.s("zona_horaria") ?: "America/La_Paz")
        // Only the bays are checked here; the offered hours come from horarios_disponibles.
        if (!rpc.slotFree(taller, fecha, duracion, null)) {
            fnErr(409, "P0001", "El horario elegido ya no está disponible.")
        }
        val total = if (listo) dx.o("cotizacion_referencial")?.o("total") else null
        val diagnostico = if (listo) {
            obj(
                "hipotesis_principal" to obj("nombre" to dx.o("hipotesis_principal")?.s("nombre")), "urgencia" to dx.s("urgencia"),
                "recomendacion" to dx.s("recomendacion"), "servicios" to dx.a("servicios").orEmpty().map { obj("nombre" to (it as JsonObject).s("nombre")) },
                "nota_libre" to nota,
            )
        } else {
            obj("hipotesis_principal" to obj("nombre" to "Revisión general"), "urgencia" to "MEDIA", "recomendacion" to "Inspección en taller.", "servicios" to listOf<Any>(), "nota_libre" to nota)
        }
        val orden = store.insert(
            "ordenes_servicio",
            obj(
                "taller_id" to taller.s("id"), "perfil_id" to uid, "vehiculo_id" to vehiculo.s("id"),
                "vehiculo_snapshot" to obj("marca" to vehiculo.s("marca"), "modelo" to vehiculo.s("modelo"), "anio" to vehiculo.i("anio")),
                "sintomas" to obj("categoria" to categoria, "nota_libre" to nota), "diagnostico_se" to diagnostico,
                "moneda" to (taller.s("moneda") ?: "BOB"), "rango_estimado_min" to total?.d("min"), "rango_estimado_max" to total?.d("max"),
                "estado" to "AGENDADO", "fecha_cita" to fechaTexto, "duracion_estimada_min" to duracion,
                "origen" to (body.s("origen") ?: "APP"), "operacion_id" to opId,
            ),
        )
        store.insert("historial_estados", obj("orden_id" to orden.s("id"), "estado_anterior" to null, "estado_nuevo" to "AGENDADO", "actor_id" to uid, "motivo" to "Cita agendada desde la app"))
        rpc.issueTracking(orden, uid)
        return agendarResult(orden, false)
    }

    private fun agendarResult(o: JsonObject, idempotente: Boolean): JsonObject {
        val s = store.where("seguimientos") { it.s("orden_id") == o.s("id") && it.s("revocado_en") == null }.lastOrNull()
        return obj(
            "orden_id" to o.s("id"), "numero" to o.l("numero"), "estado" to o.s("estado"), "fecha_cita" to o.s("fecha_cita"),
            "duracion_estimada_min" to o.i("duracion_estimada_min"), "expira_en" to s?.s("expira_en"), "tracking_token" to s?.s("token"),
            "url_seguimiento" to s?.let { "/seguimiento#${it.s("token")}" }, "idempotente" to idempotente,
        )
    }

    // ---------------------------------------------------------------- operaciones-taller

    private fun evidenciaFor(body: JsonObject, uid: String): Pair<JsonObject, JsonObject> {
        val e = store.byId("evidencias", body.s("evidencia_id")) ?: fnErr(404, "NO_ENCONTRADO", "Evidencia no encontrada.")
        val o = store.byId("ordenes_servicio", e.s("orden_id")) ?: fnErr(404, "NO_ENCONTRADO", "Orden no encontrada.")
        return e to o
    }

    private fun confirmarEvidencia(body: JsonObject, uid: String): JsonObject {
        val (e, o) = evidenciaFor(body, uid)
        if (e.s("autor_id") != uid && !store.isTallerOwner(uid, o.s("taller_id"))) fnErr(403, "NO_AUTORIZADO", "No puedes confirmar esta evidencia.")
        if (e.s("estado") == "LISTA") fnErr(409, "EVIDENCIA_YA_CONFIRMADA", "La evidencia ya estaba confirmada.")
        val bytes = objects[e.s("object_path")] ?: fnErr(404, "NO_ENCONTRADO", "El archivo de la evidencia aún no está en storage.")
        if (bytes.size > (e.i("bytes_reservados") ?: 0)) fnErr(400, "22023", "El archivo supera el tamaño reservado.")
        val now = nowIso()
        val upd = store.update(
            "evidencias", e.s("id")!!, "estado" to "LISTA", "bytes_reales" to bytes.size, "hash_sha256" to sha256Hex(bytes),
            "confirmado_en" to now, "version" to (e.i("version") ?: 1) + 1,
        )
        return obj(
            "id" to upd.s("id"), "orden_id" to upd.s("orden_id"), "finalidad" to upd.s("finalidad"), "visibilidad" to upd.s("visibilidad"),
            "estado" to "LISTA", "mime" to upd.s("mime"), "bytes_reales" to bytes.size, "hash_sha256" to upd.s("hash_sha256"),
            "confirmado_en" to now, "publicada_en" to upd.s("publicada_en"), "version" to upd.i("version"),
        )
    }

    private fun obtenerUrl(body: JsonObject, uid: String): JsonObject {
        val (e, o) = evidenciaFor(body, uid)
        val mecanico = store.isTallerOwner(uid, o.s("taller_id"))
        val cliente = o.s("perfil_id") == uid && e.s("estado") == "LISTA" && e.s("visibilidad") == "CLIENTE"
        if (!mecanico && !cliente) fnErr(403, "NO_AUTORIZADO", "No tienes acceso a esta evidencia.")
        if (e.s("estado") != "LISTA" || objects[e.s("object_path")] == null) fnErr(409, "P0001", "La evidencia aún no está lista.")
        val seg = (body.i("expira_en_seg") ?: 300).coerceIn(30, 300)
        // The signature is a random token held in the in-memory signed map, so a restart voids it;
        // Supabase signs these URLs as JWTs that are checked by their signature.
        val token = randomHex(24)
        signed[token] = e.s("object_path")!! to Instant.now().plusSeconds(seg.toLong())
        return obj(
            "evidencia_id" to e.s("id"), "url" to "$origin/storage/v1/object/sign/evidencias/${e.s("object_path")}?token=$token",
            "expira_en_seg" to seg, "mime" to e.s("mime"), "finalidad" to e.s("finalidad"), "visibilidad" to e.s("visibilidad"),
            "creado_en" to e.s("creado_en"), "publicada_en" to e.s("publicada_en"),
        )
    }

    // ---------------------------------------------------------------- storage

    /** POST /storage/v1/object/evidencias/<path>: only the reservation's author, once, within the reserved size. */
    fun upload(bucket: String, path: String, bytes: ByteArray, uid: String?): JsonObject {
        fun storageErr(status: Int, error: String, message: String): Nothing =
            throw FnError(status, obj("statusCode" to status, "error" to error, "message" to message))
        if (uid == null) storageErr(403, "Unauthorized", "new row violates row-level security policy")
        // Only the evidencias bucket exists in this stub; Supabase Storage accepts uploads to any
        // bucket the project defines.
        if (bucket != "evidencias") storageErr(404, "Bucket not found", "Bucket not found")
        val e = store.where("evidencias") { it.s("object_path") == path }.firstOrNull()
        if (e == null || e.s("autor_id") != uid) storageErr(403, "Unauthorized", "new row violates row-level security policy")
        // An existing path is always refused here because the upload route never reads the
        // x-upsert header; Supabase Storage overwrites the object when x-upsert is true.
        if (objects.containsKey(path)) throw FnError(409, obj("statusCode" to 409, "error" to "Duplicate", "message" to "The resource already exists"))
        // The size cap comes from the row's bytes_reservados, or 0 when that field is missing,
        // rather than from a bucket or global file size limit as in Supabase Storage.
        if (bytes.size > (e.i("bytes_reservados") ?: 0)) storageErr(413, "Payload too large", "The object exceeded the maximum allowed size")
        objects[path] = bytes
        return obj("Key" to "evidencias/$path", "Id" to uuid())
    }

    /** GET of a signed URL: (bytes, mime) or null when the token is unknown, expired or for another path. */
    fun signedObject(path: String, token: String?): Pair<ByteArray, String>? {
        val (p, exp) = signed[token ?: return null] ?: return null
        if (p != path || exp.isBefore(Instant.now())) return null
        val bytes = objects[path] ?: return null
        // The mime type comes from the evidencias row because the upload's Content-Type is never
        // stored; Supabase Storage serves an object with the content type it was uploaded with.
        val mime = store.where("evidencias") { it.s("object_path") == path }.firstOrNull()?.s("mime") ?: "application/octet-stream"
        return bytes to mime
    }
}
