// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: the realtime WebSocket /realtime/v1/websocket with Phoenix JSON frames (§6):
// phx_join / heartbeat / phx_leave replies and postgres_changes pushes for ordenes_servicio.
package bo.semecanicos.stubs

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

internal class Realtime(private val store: Store, private val auth: AuthService) {
    private class Sub(val id: Int, val schema: String, val table: String, val filter: String?, val event: String)
    private class Join(val topic: String, val subs: List<Sub>, @Volatile var uid: String?)
    private class Conn(val session: DefaultWebSocketServerSession) {
        val queue = Channel<String>(Channel.UNLIMITED)
        val joins = java.util.concurrent.ConcurrentHashMap<String, Join>()
    }

    private val conns = CopyOnWriteArrayList<Conn>()
    private var nextSubId = 1

    private fun frame(topic: String, event: String, payload: JsonElement, ref: JsonElement?) =
        obj("topic" to topic, "event" to event, "payload" to payload, "ref" to (ref ?: JsonNull)).toString()

    suspend fun serve(session: DefaultWebSocketServerSession) {
        val conn = Conn(session)
        conns += conn
        val sender = session.launch { for (m in conn.queue) session.send(Frame.Text(m)) }
        try {
            for (f in session.incoming) {
                if (f !is Frame.Text) continue
                val msg = runCatching { standInJson.parseToJsonElement(f.readText()) as JsonObject }.getOrNull() ?: continue
                handle(conn, msg)
            }
        } finally {
            conns -= conn
            conn.queue.close()
            sender.cancel()
        }
    }

    private fun handle(conn: Conn, msg: JsonObject) {
        val topic = msg.s("topic").orEmpty()
        val ref = msg["ref"]
        val payload = msg.o("payload") ?: obj()
        fun reply(response: JsonObject, status: String = "ok") =
            conn.queue.trySend(frame(topic, "phx_reply", obj("status" to status, "response" to response), ref))
        when (msg.s("event")) {
            "heartbeat" -> reply(obj())
            "phx_join" -> {
                val requested = payload.o("config")?.a("postgres_changes").orEmpty().map { it as JsonObject }
                val subs = synchronized(store) {
                    requested.map { Sub(nextSubId++, it.s("schema") ?: "public", it.s("table") ?: "*", it.s("filter"), it.s("event") ?: "*") }
                }
                val uid = synchronized(store) { auth.uidFor(payload.s("access_token")) }
                conn.joins[topic] = Join(topic, subs, uid)
                reply(obj("postgres_changes" to subs.map { s -> obj("id" to s.id, "event" to s.event, "schema" to s.schema, "table" to s.table, "filter" to s.filter) }))
            }
            "access_token" -> conn.joins[topic]?.uid = synchronized(store) { auth.uidFor(payload.s("access_token")) }
            "phx_leave" -> { conn.joins.remove(topic); reply(obj()) }
            else -> {}
        }
    }

    /** Store hook: pushes a postgres_changes frame to every subscription whose filter matches the row. */
    fun onChange(table: String, type: String, record: JsonObject, old: JsonObject?) {
        if (table != "ordenes_servicio") return
        for (conn in conns) for (join in conn.joins.values) {
            val ids = join.subs.filter { s ->
                s.schema == "public" && s.table == table && (s.event == "*" || s.event == type) && matches(s.filter, record)
            }.map { it.id }
            if (ids.isEmpty() || !store.canSee(table, record, join.uid)) continue
            val data = obj(
                "type" to type, "schema" to "public", "table" to table, "commit_timestamp" to nowIso(),
                "columns" to record.keys.map { obj("name" to it, "type" to columnType(it, record[it])) },
                "record" to record, "old_record" to (old ?: obj()), "errors" to null,
            )
            conn.queue.trySend(frame(join.topic, "postgres_changes", obj("ids" to ids, "data" to data), null))
        }
    }

    private fun matches(filter: String?, record: JsonObject): Boolean {
        if (filter.isNullOrBlank()) return true
        // Only `eq.` filters can match here. A filter with any other operator, such as neq, lt, gt
        // or in, makes that subscription receive nothing. Supabase Realtime accepts those
        // operators as well.
        val (col, expr) = filter.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        return expr.startsWith("eq.") && record.s(col) == expr.removePrefix("eq.")
    }

    /**
     * Column types are guessed from the column name and the current value, not from the table
     * definition. A null or text-looking value in a numeric column is therefore reported as text.
     * Supabase Realtime reports each column's declared Postgres type.
     */
    private fun columnType(name: String, v: JsonElement?): String = when {
        name == "id" || name.endsWith("_id") -> "uuid"
        v is JsonObject -> "jsonb"
        name.endsWith("_en") || name == "fecha_cita" -> "timestamptz"
        v?.str()?.toDoubleOrNull() != null && v.toString().firstOrNull() != '"' -> "numeric"
        else -> "text"
    }

    /** Closes every open realtime socket (clients see a drop and reconnect). */
    fun dropAll() = runBlocking {
        for (c in conns) withTimeoutOrNull(2000) { c.session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "stand-in drop")) }
        for (c in conns) c.queue.close()
    }
}
