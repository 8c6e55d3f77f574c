/*
 * Reads orders, quote details, evidence and notifications from Supabase, and calls the order RPCs
 * and one edge function. Each method fails at once when the client is null and otherwise runs its
 * call in runCatching. Most methods map failures to an IllegalStateException with a
 * SafeHttpErrorMapper message. fetchOrderDetail is the longest path: it loads the order first,
 * then uses its workshop and vehicle ids and every quote id for further queries, naming any
 * failing part through querySection. The only shared state is the Json instance.
 */
package bo.semecanicos.app.data.repository

import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.network.edgeResponse
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.data.remote.CotizacionConItems
import bo.semecanicos.app.data.remote.CotizacionDto
import bo.semecanicos.app.data.remote.CotizacionItemDto
import bo.semecanicos.app.data.remote.EmitirSeguimientoParams
import bo.semecanicos.app.data.remote.EmitirSeguimientoResponse
import bo.semecanicos.app.data.remote.EvidenciaDto
import bo.semecanicos.app.data.remote.HistorialEstadoDto
import bo.semecanicos.app.data.remote.NotificacionDto
import bo.semecanicos.app.data.remote.NotificacionLeidaUpdateDto
import bo.semecanicos.app.data.remote.OperacionesTallerObtenerUrlRequest
import bo.semecanicos.app.data.remote.OperacionesTallerObtenerUrlResponse
import bo.semecanicos.app.data.remote.OrdenDetalleBundle
import bo.semecanicos.app.data.remote.OrdenServicioDto
import bo.semecanicos.app.data.remote.ResponderCotizacionParams
import bo.semecanicos.app.data.remote.RespuestaCotizacionDto
import bo.semecanicos.app.data.remote.RevocarSeguimientoParams
import bo.semecanicos.app.data.remote.SupabaseProjections
import bo.semecanicos.app.data.remote.TallerDto
import bo.semecanicos.app.data.remote.VehiculoDto
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.headers
import io.ktor.http.isSuccess
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.CancellationException

/**
 * Every method returns a failure without I/O when client is null.
 */
class OrderRepository(private val client: SupabaseClient?) {
    /**
     * Encodes the RPC and edge-function bodies and decodes their responses.
     */
    private val json = SupabaseClientProvider.getJson()

    /**
     * Returns all orders of one vehicle in the summary projection, newest first by creado_en.
     */
    suspend fun fetchOrdersForVehicle(vehiculoId: String): Result<List<OrdenServicioDto>> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return runCatching {
            supabase.postgrest.from("ordenes_servicio")
                .select(columns = SupabaseProjections.ORDEN_RESUMEN) {
                    filter { eq("vehiculo_id", vehiculoId) }
                    order("creado_en", Order.DESCENDING)
                }
                .decodeList<OrdenServicioDto>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(it, "No se pudo consultar el historial de órdenes.")),
            ) },
        )
    }

    /**
     * Counts the signed-in user's orders in AGENDADO by fetching only their ids and taking the
     * list size; for example, three matching rows give 3. recoverCatching turns any failure into
     * an IllegalStateException with the mapped message.
     */
    suspend fun countActiveScheduledOrders(): Result<Int> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val userId = supabase.auth.currentUserOrNull()?.id
            ?: return Result.failure(IllegalStateException("Sesión requerida."))
        return runCatching {
            supabase.postgrest.from("ordenes_servicio")
                .select(columns = SupabaseProjections.ORDEN_ID) {
                    filter {
                        eq("perfil_id", userId)
                        eq("estado", "AGENDADO")
                    }
                }
                .decodeList<OrdenServicioDto>()
        }.map { it.size }
            .recoverCatching { throwable ->
                throw IllegalStateException(
                    SafeHttpErrorMapper.toSafeMessage(
                        throwable,
                        "No se pudo verificar el cupo de citas activas.",
                    ),
                )
            }
    }

    /**
     * Runs its queries one after another: order, workshop, vehicle, state history, quotes, then
     * each quote's items and response, then evidence. So n quotes cost 6 + 2n queries, for example
     * 12 for 3 quotes. A missing order makes first() throw and fails the call. A missing workshop,
     * vehicle or quote response is simply null in the bundle. Any section failure fails the whole
     * call, and runCatching keeps the querySection message.
     */
    suspend fun fetchOrderDetail(ordenId: String): Result<OrdenDetalleBundle> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return runCatching {
            // Loaded first because the workshop and vehicle queries need orden.tallerId and
            // orden.vehiculoId.
            val orden = querySection("la orden de servicio") {
                supabase.postgrest.from("ordenes_servicio")
                    .select(columns = SupabaseProjections.ORDEN_DETALLE) {
                        filter { eq("id", ordenId) }
                    }
                    .decodeList<OrdenServicioDto>()
                    .first()
            }

            val taller = querySection("los datos del taller") {
                supabase.postgrest.from("talleres")
                    .select(columns = SupabaseProjections.TALLER_PUBLICO) {
                        // Filtered by the loaded order's tallerId. firstOrNull leaves taller null
                        // when no row comes back.
                        filter { eq("id", orden.tallerId) }
                    }
                    .decodeList<TallerDto>()
                    .firstOrNull()
            }

            val vehiculo = querySection("los datos del vehículo") {
                supabase.postgrest.from("vehiculos")
                    .select(columns = SupabaseProjections.VEHICULO) {
                        filter { eq("id", orden.vehiculoId) }
                    }
                    .decodeList<VehiculoDto>()
                    .firstOrNull()
            }

            // History is sorted by ascending creado_en, oldest first.
            val historial = querySection("el historial de estados") {
                supabase.postgrest.from("historial_estados")
                    .select(columns = SupabaseProjections.HISTORIAL_ESTADO) {
                        filter { eq("orden_id", ordenId) }
                        order("creado_en", Order.ASCENDING)
                    }
                    .decodeList<HistorialEstadoDto>()
            }

            val cotizaciones = querySection("las cotizaciones") {
                supabase.postgrest.from("cotizaciones")
                    .select(columns = SupabaseProjections.COTIZACION) {
                        filter { eq("orden_id", ordenId) }
                        // Quotes come newest version first, and conItems keeps that order.
                        order("numero_version", Order.DESCENDING)
                    }
                    .decodeList<CotizacionDto>()
            }

            // Per-quote lookups run inside map, so the first failing quote stops the rest.
            val conItems = cotizaciones.map { cot ->
                val items = querySection("los ítems de la cotización") {
                    supabase.postgrest.from("cotizacion_items")
                        .select(columns = SupabaseProjections.COTIZACION_ITEM) {
                            filter { eq("cotizacion_id", cot.id) }
                            order("orden_visual", Order.ASCENDING)
                        }
                        .decodeList<CotizacionItemDto>()
                }
                val respuesta = querySection("la respuesta de la cotización") {
                    supabase.postgrest.from("respuestas_cotizacion")
                    .select(columns = SupabaseProjections.RESPUESTA_COTIZACION) {
                        filter { eq("cotizacion_id", cot.id) }
                    }
                    .decodeList<RespuestaCotizacionDto>()
                        .firstOrNull()
                }
                CotizacionConItems(cot, items, respuesta)
            }

            val evidencias = querySection("las evidencias") {
                supabase.postgrest.from("evidencias")
                    .select(columns = SupabaseProjections.EVIDENCIA) {
                        filter { eq("orden_id", ordenId) }
                        order("creado_en", Order.ASCENDING)
                    }
                    .decodeList<EvidenciaDto>()
            }

            OrdenDetalleBundle(orden, taller, vehiculo, historial, conItems, evidencias)
        }
    }

    /**
     * Runs one query and rethrows any failure except cancellation as an IllegalStateException that
     * names the section and keeps the original as cause. For example, a failed evidence query
     * reads "No se pudo cargar las evidencias: " plus the mapped detail. Cancellation passes
     * through unchanged so the caller's scope can stop.
     */
    private suspend inline fun <T> querySection(sectionLabel: String, block: suspend () -> T): T {
        return try {
            block()
        } catch (err: Throwable) {
            if (err is CancellationException) throw err
            val detalle = SafeHttpErrorMapper.toSafeMessage(err, "Error al consultar $sectionLabel.")
            throw IllegalStateException("No se pudo cargar $sectionLabel: $detalle", err)
        }
    }

    /**
     * Requires a live Supabase session, not just a stored one, before sending approve or reject to
     * responder_cotizacion with the expected quote version. operacionId has no default here, so
     * the caller decides whether a retry reuses it.
     */
    suspend fun respondToQuote(
        cotizacionId: String,
        aprobar: Boolean,
        versionEsperada: Int,
        operacionId: String,
    ): Result<Unit> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        if (supabase.auth.currentSessionOrNull() == null) {
            return Result.failure(IllegalStateException("Debes iniciar sesión en línea para responder."))
        }
        return runCatching {
            // Arguments are positional, so their order must match the ResponderCotizacionParams
            // constructor.
            val params = ResponderCotizacionParams(
                cotizacionId,
                aprobar,
                versionEsperada,
                operacionId,
            )
            val body = json.encodeToJsonElement(params).jsonObject
            supabase.postgrest.rpc("responder_cotizacion", body)
            Unit
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(it, "No se pudo registrar tu respuesta.")),
            ) },
        )
    }

    /**
     * Calls emitir_seguimiento and decodes its body into EmitirSeguimientoResponse. A decode error
     * is mapped like a call error.
     */
    suspend fun emitirSeguimiento(ordenId: String): Result<EmitirSeguimientoResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return runCatching {
            val body = json.encodeToJsonElement(EmitirSeguimientoParams(ordenId)).jsonObject
            val result = supabase.postgrest.rpc("emitir_seguimiento", body)
            json.decodeFromString<EmitirSeguimientoResponse>(result.data)
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(it, "No se pudo emitir el seguimiento.")),
            ) },
        )
    }

    /**
     * Calls revocar_seguimiento and ignores its body.
     */
    suspend fun revocarSeguimiento(ordenId: String): Result<Unit> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return runCatching {
            val body = json.encodeToJsonElement(RevocarSeguimientoParams(ordenId)).jsonObject
            supabase.postgrest.rpc("revocar_seguimiento", body)
            Unit
        }.fold(
            onSuccess = { Result.success(Unit) },
            onFailure = { Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(it, "No se pudo revocar el seguimiento.")),
            ) },
        )
    }

    /**
     * Calls the operaciones-taller edge function with the evidence id and an expiry clamped to
     * 30..300 seconds; for example, 10 becomes 30 and 900 becomes 300. A failure is returned as
     * thrown, with no fallback message.
     */
    suspend fun obtenerUrlEvidencia(
        evidenciaId: String,
        expiraEnSeg: Int = 300,
    ): Result<OperacionesTallerObtenerUrlResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return runCatching {
            val body = OperacionesTallerObtenerUrlRequest(
                evidenciaId = evidenciaId,
                expiraEnSeg = expiraEnSeg.coerceIn(30, 300),
            )
            val payload = json.encodeToJsonElement(body).jsonObject
            val response = edgeResponse {
                supabase.functions(
                    function = "operaciones-taller",
                    body = payload,
                    headers = headers {
                        append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                    },
                )
            }
            // The body is read as text before the status check. A non-2xx reply then fails with
            // its status code and body passed through SafeHttpErrorMapper, while a 2xx body is
            // decoded.
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                error(SafeHttpErrorMapper.toSafeMessage("HTTP ${response.status.value}: $raw"))
            }
            json.decodeFromString<OperacionesTallerObtenerUrlResponse>(raw)
        }
    }

    /**
     * Returns the signed-in user's notifications, newest first. With no current user it fails
     * before the query.
     */
    suspend fun fetchNotifications(): Result<List<NotificacionDto>> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val userId = supabase.auth.currentUserOrNull()?.id
            ?: return Result.failure(IllegalStateException("Sesión requerida."))
        return runCatching {
            supabase.postgrest.from("notificaciones")
                .select(columns = SupabaseProjections.NOTIFICACION) {
                    filter { eq("perfil_id", userId) }
                    order("creado_en", Order.DESCENDING)
                }
                .decodeList<NotificacionDto>()
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(it, "No se pudieron cargar las notificaciones.")),
            ) },
        )
    }

    /**
     * Sends only the read flag, true, for the row with this id. Failures are returned unmapped.
     */
    suspend fun markNotificationRead(notificationId: String): Result<Unit> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return runCatching {
            supabase.postgrest.from("notificaciones").update(NotificacionLeidaUpdateDto(true)) {
                filter { eq("id", notificationId) }
            }
            Unit
        }
    }
}
