// Backend stand-in: a plain replacement of the Supabase backend for local runs and tests.
// Written from the app's callers (see /work/shared/backend-contract.md), not from Supabase's own code.
// This file: the public entry point (BackendStandIn), the HTTP/WebSocket routes and the standalone main().
package bo.semecanicos.stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.close
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.io.File

/**
 * In-memory stand-in for the Supabase backend the app talks to (auth, PostgREST tables and RPCs,
 * edge functions, storage, realtime). Listens on 127.0.0.1.
 *
 * @param port TCP port; 0 picks a free one (read [url] after [start]).
 * @param dataDir folder holding seed.json and triage-rules.json (relative to the working directory).
 * @param accessTokenTtlSeconds lifetime of issued access tokens (expires_in).
 */
class BackendStandIn(
    private val port: Int = 0,
    private val dataDir: String = "stubs",
    accessTokenTtlSeconds: Long = 3600,
) {
    val anonKey: String = "stand-in-anon-key"
    lateinit var url: String
        private set

    private val store = Store()
    private val auth = AuthService(store, accessTokenTtlSeconds)
    private val rpc = RpcService(store)
    private val rest = RestService(store, rpc)
    private val realtime = Realtime(store, auth)
    private lateinit var functions: FunctionsService
    private var server: EmbeddedServer<*, *>? = null

    /** Loads the seed and the triage rules, then starts listening. */
    fun start(): BackendStandIn {
        val rules = standInJson.parseToJsonElement(File(dataDir, "triage-rules.json").readText()) as JsonObject
        functions = FunctionsService(store, rpc, rules)
        synchronized(store) { seed(standInJson.parseToJsonElement(File(dataDir, "seed.json").readText()) as JsonObject) }
        store.onChange = realtime::onChange
        val s = embeddedServer(CIO, host = "127.0.0.1", port = port) {
            install(WebSockets)
            routing { routes(this) }
        }
        s.start(wait = false)
        val actual = runBlocking { s.engine.resolvedConnectors().first().port }
        url = "http://127.0.0.1:$actual"
        server = s
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Snapshot of a table's rows (including internal ones such as qr_vehiculo, seguimientos, dispositivos). */
    fun rows(table: String): List<JsonObject> = synchronized(store) { store.t(table).toList() }

    /** Closes every realtime WebSocket so tests can check reconnection and fallback. */
    fun dropRealtimeConnections() = realtime.dropAll()

    // ------------------------------------------------------------------ seed

    private fun seed(seed: JsonObject) {
        for (u in seed.a("users").orEmpty().map { it as JsonObject }) {
            auth.createUser(u.s("email")!!, u.s("password")!!, u.s("id") ?: uuid(), u.o("perfil") ?: obj())
        }
        for ((table, rows) in seed) {
            if (table == "users" || table.startsWith("_")) continue
            (rows as JsonArray).forEach { store.insert(table, it as JsonObject) }
        }
    }

    // ------------------------------------------------------------------ HTTP plumbing

    private suspend fun ApplicationCall.json(status: Int, body: JsonElement?) =
        if (body == null) respondText("", status = HttpStatusCode.fromValue(status))
        else respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))

    /** Checks the apikey, runs the handler and turns thrown errors into their wire shapes. */
    private suspend fun ApplicationCall.handle(block: suspend ApplicationCall.() -> Unit) {
        try {
            // Only this one anon key gets through; Supabase's gateway also accepts the project's
            // service_role key, which gets 401 in this stub.
            if (request.headers["apikey"] != anonKey) {
                return json(401, obj("message" to "Invalid API key", "hint" to "Double check your apikey header."))
            }
            block()
        } catch (e: PgError) {
            json(e.status, pgBody(e))
        } catch (e: FnError) {
            json(e.status, e.body)
        } catch (e: AuthService.AuthError) {
            json(e.status, obj("code" to e.status, "error_code" to e.errorCode, "msg" to e.msg))
        } catch (e: Exception) {
            json(500, obj("code" to "XX000", "message" to "stand-in internal error: ${e.message}", "details" to null, "hint" to null))
        }
    }

    private fun ApplicationCall.bearer(): String? =
        request.headers["Authorization"]?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() && it != anonKey }

    /** uid of the caller; anonymous → null; unknown or expired token → [onBad]. */
    private fun ApplicationCall.uid(onBad: () -> Nothing): String? {
        val token = bearer() ?: return null
        return auth.uidFor(token) ?: onBad()
    }

    private fun ApplicationCall.restUid() = uid { pg("PGRST301", "JWT expired") }
    private fun ApplicationCall.fnUid() = uid { fnErr(401, "NO_AUTENTICADO", "JWT expired") }

    private suspend fun ApplicationCall.bodyJson(): JsonElement =
        receiveText().takeIf { it.isNotBlank() }?.let { standInJson.parseToJsonElement(it) } ?: obj()

    private fun ApplicationCall.params(): Map<String, String> =
        request.queryParameters.entries().associate { it.key to it.value.first() }

    private fun ApplicationCall.wantsRepresentation() = request.headers["Prefer"]?.contains("return=representation") == true

    private fun ApplicationCall.origin(): String = "http://" + (request.headers["Host"] ?: url.removePrefix("http://"))

    private fun routes(r: io.ktor.server.routing.Routing) = with(r) {
        // ---- auth (§1)
        post("/auth/v1/signup") { call.handle { val b = bodyJson() as JsonObject; json(200, synchronized(store) { auth.signUp(b) }) } }
        post("/auth/v1/token") {
            call.handle {
                val b = bodyJson() as JsonObject
                val session = synchronized(store) {
                    // Only the password and refresh_token grants exist here; GoTrue also supports
                    // other grants such as pkce and id_token, which get 400 unsupported_grant_type
                    // in this stub.
                    when (request.queryParameters["grant_type"]) {
                        "password" -> auth.passwordGrant(b)
                        "refresh_token" -> auth.refreshGrant(b)
                        else -> throw AuthService.AuthError(400, "unsupported_grant_type", "Unsupported grant type")
                    }
                }
                json(200, session)
            }
        }
        get("/auth/v1/user") {
            call.handle {
                val uid = synchronized(store) { auth.uidFor(bearer()) }
                    ?: throw AuthService.AuthError(401, "bad_jwt", "invalid JWT: unable to parse or verify signature, token is expired")
                json(200, synchronized(store) { auth.userJson(uid) })
            }
        }
        post("/auth/v1/logout") { call.handle { synchronized(store) { auth.logout(bearer()) }; json(204, null) } }

        // ---- PostgREST tables and RPCs (§2, §3)
        get("/rest/v1/{table}") {
            call.handle { val t = parameters["table"]!!; json(200, synchronized(store) { rest.select(t, params(), restUid()) }) }
        }
        post("/rest/v1/{table}") {
            call.handle {
                val t = parameters["table"]!!
                val body = bodyJson()
                val created = synchronized(store) { rest.insert(t, params(), body as? JsonObject, body as? JsonArray, restUid()) }
                json(201, if (wantsRepresentation()) created else null)
            }
        }
        patch("/rest/v1/{table}") {
            call.handle {
                val t = parameters["table"]!!
                val body = bodyJson() as? JsonObject ?: pg("22023", "Se esperaba un objeto JSON.")
                val updated = synchronized(store) { rest.update(t, params(), body, restUid()) }
                if (wantsRepresentation()) json(200, updated) else json(204, null)
            }
        }
        // Functions are reached only by POST with a JSON object body here, while PostgREST also
        // serves GET calls to /rpc/ with the arguments in the query string.
        post("/rest/v1/rpc/{name}") {
            call.handle {
                val name = parameters["name"]!!
                val body = bodyJson() as? JsonObject ?: pg("22023", "Se esperaba un objeto JSON.")
                json(200, synchronized(store) { rpc.call(name, body, restUid()) })
            }
        }

        // ---- edge functions (§4)
        post("/functions/v1/{name}") {
            call.handle {
                val name = parameters["name"]!!
                val body = runCatching { bodyJson() as JsonObject }.getOrElse { fnErr(400, "22023", "Cuerpo JSON inválido.") }
                val origin = origin()
                json(200, synchronized(store) { functions.origin = origin; functions.invoke(name, body, fnUid()) })
            }
        }

        // ---- storage (§5)
        post("/storage/v1/object/{bucket}/{path...}") {
            call.handle {
                val bucket = parameters["bucket"]!!
                val path = parameters.getAll("path")!!.joinToString("/")
                val bytes = receive<ByteArray>()
                val uid = uid { throw FnError(403, obj("statusCode" to 403, "error" to "Unauthorized", "message" to "jwt expired")) }
                json(200, synchronized(store) { functions.upload(bucket, path, bytes, uid) })
            }
        }
        get("/storage/v1/object/sign/{bucket}/{path...}") {
            // Signed URLs are opened by a browser: no apikey or Authorization header is needed.
            val path = call.parameters.getAll("path")!!.joinToString("/")
            val found = synchronized(store) { functions.signedObject(path, call.request.queryParameters["token"]) }
            // Only the evidencias bucket can be read through a signed URL here; Supabase Storage
            // serves signed URLs for objects in any bucket.
            if (found == null || call.parameters["bucket"] != "evidencias") {
                call.json(400, obj("statusCode" to "400", "error" to "InvalidJWT", "message" to "invalid or expired signature"))
            } else {
                call.respondBytes(found.first, ContentType.parse(found.second))
            }
        }

        // ---- realtime (§6)
        webSocket("/realtime/v1/websocket") {
            if (call.request.queryParameters["apikey"] != anonKey) {
                close(io.ktor.websocket.CloseReason(io.ktor.websocket.CloseReason.Codes.VIOLATED_POLICY, "Invalid API key"))
                return@webSocket
            }
            realtime.serve(this)
        }
    }
}

/** Standalone entry: env STUB_PORT (default 54321) and STUB_DATA_DIR (default "stubs"). */
fun main() {
    val port = System.getenv("STUB_PORT")?.toIntOrNull() ?: 54321
    val stand = BackendStandIn(port, System.getenv("STUB_DATA_DIR") ?: "stubs").start()
    println("Backend stand-in listening on ${stand.url} (anon key: ${stand.anonKey})")
    Runtime.getRuntime().addShutdownHook(Thread { stand.stop() })
    Thread.currentThread().join()
}
