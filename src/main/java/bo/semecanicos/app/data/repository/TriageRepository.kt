/*
 * Wraps an optional SupabaseClient for the triage flow. It loads active workshops from the
 * "talleres" table, gets a diagnosis and makes bookings through the "triaje-experto" edge
 * function, and lists free slots through the "horarios_disponibles" RPC. Every method returns a
 * Result and fails at once with "Supabase no configurado." when no client was given. Both
 * edge-function calls build the same base body (accion, taller_id, vehiculo_id, categoria, hechos,
 * optional nota_libre). They handle errors the same way: a non-2xx body is decoded as
 * TriageEdgeError, and its text is passed through SafeHttpErrorMapper.
 */
package bo.semecanicos.app.data.repository

import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.network.edgeResponse
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.data.remote.HorariosDisponiblesParams
import bo.semecanicos.app.data.remote.SupabaseProjections
import bo.semecanicos.app.data.remote.TallerDto
import bo.semecanicos.app.data.remote.TriageAgendarResponse
import bo.semecanicos.app.data.remote.TriageEdgeError
import bo.semecanicos.app.data.remote.TriageMotorResult
import bo.semecanicos.app.data.remote.TriageResponseParser
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.headers
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * A null client means the backend is not configured, and each method checks it before doing any
 * work.
 */
class TriageRepository(
    private val client: SupabaseClient?,
) {
    /**
     * One Json instance is shared by every method, for decoding error bodies, encoding RPC
     * parameters and parsing responses.
     */
    private val json = SupabaseClientProvider.getJson()

    suspend fun fetchActiveWorkshops(): Result<List<TallerDto>> {
        val supabase = client ?: return Result.failure(
            IllegalStateException("Supabase no configurado."),
        )
        return runCatching {
            supabase.postgrest["talleres"]
                .select(SupabaseProjections.TALLER_PUBLICO) {
                    filter { eq("activo", true) }
                }
                .decodeList<TallerDto>()
        }.recoverCatching { error ->
            throw IllegalStateException(
                SafeHttpErrorMapper.toSafeMessage(error, "No se pudieron cargar los talleres."),
            )
        }
    }

    suspend fun diagnosticar(
        tallerId: String,
        vehiculoId: String,
        categoria: String,
        hechos: Map<String, Any>,
        notaLibre: String? = null,
    ): Result<TriageMotorResult> {
        val supabase = client ?: return Result.failure(
            IllegalStateException("Supabase no configurado."),
        )
        val body = buildJsonObject {
            put("accion", "diagnosticar")
            put("taller_id", tallerId)
            put("vehiculo_id", vehiculoId)
            put("categoria", categoria)
            put("hechos", TriageResponseParser.factsMapToJsonObject(hechos))
            // A null or blank note is left out of the body, and a non-blank one is trimmed. For
            // example, "  ruido " is sent as "ruido".
            if (!notaLibre.isNullOrBlank()) put("nota_libre", notaLibre.trim())
        }
        return runCatching {
            val response = edgeResponse {
                supabase.functions.invoke(
                    "triaje-experto",
                    body,
                    headers = headers {
                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    },
                )
            }
            // The body is read before the status check so the error path and the success path use
            // the same text.
            val triageJson = response.bodyAsText()
            if (!response.status.isSuccess()) {
                // The inner runCatching turns an error body that is not JSON into null, so the
                // message falls back to the HTTP status instead of failing on the decode.
                val edgeError = runCatching {
                    json.decodeFromString<TriageEdgeError>(triageJson)
                }.getOrNull()
                val mensaje = edgeError?.mensaje
                    ?: edgeError?.error
                    ?: "Error HTTP ${response.status.value} en triaje-experto."
                // error() throws an IllegalStateException that the outer runCatching turns into a
                // failed Result. This method has no recoverCatching, so other exceptions reach the
                // caller unmapped.
                error(SafeHttpErrorMapper.toSafeMessage(mensaje))
            }
            TriageResponseParser.parseDiagnosticResponse(triageJson)
        }
    }

    suspend fun fetchAvailableSlots(
        tallerId: String,
        fechaIsoDate: String,
        duracionMin: Int,
    ): Result<List<String>> {
        val supabase = client ?: return Result.failure(
            IllegalStateException("Supabase no configurado."),
        )
        return runCatching {
            val params = HorariosDisponiblesParams(
                tallerId,
                fechaIsoDate,
                duracionMin.coerceIn(15, 600),
            )
            val jsonObj = json.encodeToJsonElement(params).jsonObject
            // The RPC result is taken as raw JSON text and parsed by hand below, so that both row
            // shapes can be read.
            val raw = supabase.postgrest.rpc("horarios_disponibles", jsonObj).data
            val parsed = json.parseToJsonElement(raw)
            // An array of plain strings is kept as is. For an array of objects, each row yields
            // hora_inicio, else inicio, else fecha_cita. Rows with none of these are dropped, and
            // a result that is not an array gives an empty list instead of a failure.
            when (parsed) {
                is JsonArray -> parsed.mapNotNull { el ->
                    when (el) {
                        is JsonPrimitive -> el.contentOrNull
                        // Rows may expose the slot start under different column names.
                        is JsonObject ->
                            el["hora_inicio"]?.jsonPrimitive?.contentOrNull
                                ?: el["inicio"]?.jsonPrimitive?.contentOrNull
                                ?: el["fecha_cita"]?.jsonPrimitive?.contentOrNull
                        else -> null
                    }
                }
                else -> emptyList()
            }
        }.recoverCatching { error ->
            throw IllegalStateException(
                SafeHttpErrorMapper.toSafeMessage(error, "No se pudieron consultar los horarios."),
            )
        }
    }

    suspend fun agendar(
        tallerId: String,
        vehiculoId: String,
        categoria: String,
        hechos: Map<String, Any>,
        notaLibre: String?,
        fechaCitaIso: String,
        operacionId: String,
    ): Result<TriageAgendarResponse> {
        val supabase = client ?: return Result.failure(
            IllegalStateException("Supabase no configurado."),
        )
        val body = buildJsonObject {
            put("accion", "agendar")
            put("taller_id", tallerId)
            put("vehiculo_id", vehiculoId)
            put("categoria", categoria)
            put("hechos", TriageResponseParser.factsMapToJsonObject(hechos))
            if (!notaLibre.isNullOrBlank()) put("nota_libre", notaLibre.trim())
            // Booking adds the chosen date, the caller's operacion_id and a fixed origen of "APP"
            // to the same base body that diagnosticar sends.
            put("fecha_cita", fechaCitaIso)
            put("operacion_id", operacionId)
            put("origen", "APP")
        }
        return runCatching {
            val response = edgeResponse {
                supabase.functions.invoke(
                    "triaje-experto",
                    body,
                    headers = headers {
                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    },
                )
            }
            val agendarJson = response.bodyAsText()
            if (!response.status.isSuccess()) {
                val edgeError = runCatching {
                    json.decodeFromString<TriageEdgeError>(agendarJson)
                }.getOrNull()
                val mensaje = edgeError?.mensaje
                    ?: edgeError?.error
                    ?: "No se pudo agendar (${response.status.value})."
                error(SafeHttpErrorMapper.toSafeMessage(mensaje))
            }
            // A success body is decoded directly into TriageAgendarResponse. If it does not match,
            // the exception becomes a failed Result without a mapped message.
            json.decodeFromString<TriageAgendarResponse>(agendarJson)
        }
    }
}
