/*
 * Serves the mechanic side of the app against Supabase and a local DAO. It reads the owned
 * workshop, its orders and its catalog. It calls RPCs that change order state and that save,
 * publish or retire quotes and evidence. It also queues notes, checklist entries and photos for
 * later sync. Most remote methods share one shape: a null client fails at once, a
 * CancellationException is rethrown, and any other error becomes an IllegalStateException with a
 * SafeHttpErrorMapper message. refreshWorkshopOrders also rewrites the local daily-order cache
 * that the observe methods expose. Each queue method resolves the acting user, stores a PENDIENTE
 * row and only then triggers SyncScheduler.
 */
package bo.semecanicos.app.data.repository

import android.content.Context
import android.net.Uri
import bo.semecanicos.app.core.config.AppConfig
import bo.semecanicos.app.core.format.BoliviaFormatters
import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.core.security.SecureSessionManager
import bo.semecanicos.app.core.util.PhotoProcessor
import bo.semecanicos.app.data.local.dao.MechanicLocalDao
import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity
import bo.semecanicos.app.data.remote.CambiarEstadoOrdenParams
import bo.semecanicos.app.data.remote.CatalogoServicioDto
import bo.semecanicos.app.data.remote.CatalogoServicioInsertDto
import bo.semecanicos.app.data.remote.CatalogoServicioUpdateDto
import bo.semecanicos.app.data.remote.ChecklistRegistroDto
import bo.semecanicos.app.data.remote.CotizacionGuardarResponse
import bo.semecanicos.app.data.remote.CotizacionItemInput
import bo.semecanicos.app.data.remote.GuardarCotizacionBaseParams
import bo.semecanicos.app.data.remote.GuardarCotizacionExtraParams
import bo.semecanicos.app.data.remote.NotaTecnicaDto
import bo.semecanicos.app.data.remote.OrdenServicioDto
import bo.semecanicos.app.data.remote.PublicarCotizacionParams
import bo.semecanicos.app.data.remote.PublicarEvidenciaParams
import bo.semecanicos.app.data.remote.PublicarEvidenciaResponse
import bo.semecanicos.app.data.remote.RetirarCotizacionParams
import bo.semecanicos.app.data.remote.SupabaseProjections
import bo.semecanicos.app.data.remote.TallerDto
import bo.semecanicos.app.data.sync.OfflineQueueRules
import bo.semecanicos.app.data.sync.SyncScheduler
import bo.semecanicos.app.domain.OrderStateRules
import bo.semecanicos.app.domain.QuoteCalculator
import bo.semecanicos.app.domain.QuoteDraftItem
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.github.jan.supabase.postgrest.query.filter.FilterOperator
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.Realtime
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import java.math.BigDecimal
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * When client is null, every remote read and RPC returns a failure without I/O, and the realtime
 * feed emits a single notice. Local reads and queueing still work in that case. context is passed
 * to SyncScheduler and PhotoProcessor, and sessionManager supplies the fallback user id for queued
 * work.
 */
class MechanicRepository(
    private val context: Context,
    private val client: SupabaseClient?,
    private val sessionManager: SecureSessionManager,
    private val appConfig: AppConfig,
    private val localDao: MechanicLocalDao
) {
    /**
     * Json instance from SupabaseClientProvider. It encodes every RPC parameter object and decodes
     * the RPC result bodies of the quote and evidence calls.
     */
    private val json = SupabaseClientProvider.getJson()

    /**
     * Returns the first active workshop whose owner_id is the signed-in user's id. With no current
     * user it fails before any query. If the query finds nothing, error() throws inside the try,
     * so the empty case also comes back as a failure with a SafeHttpErrorMapper message. When
     * several rows match, which one comes first is not fixed, since no order is requested.
     */
    suspend fun fetchMyWorkshop(): Result<TallerDto> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val uid = supabase.auth.currentUserOrNull()?.id ?: return Result.failure(IllegalStateException("Sesión requerida."))
        return try {
            val talleres = supabase.postgrest.from("talleres").select(columns = SupabaseProjections.TALLER_OWNER) {
                filter {
                    eq("owner_id", uid)
                    eq("activo", true)
                }
            }.decodeList<TallerDto>()
            Result.success(talleres.firstOrNull() ?: error("Tu cuenta tiene rol mecánico, pero ningún taller tiene owner_id asignado a tu UID."))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo cargar tu taller.")))
        }
    }

    /**
     * Loads every order of the workshop sorted by fecha_cita ascending, then rewrites the local
     * daily cache and returns the full unfiltered list. The cache write sits inside the same try,
     * so a DAO failure makes the whole call fail even though the fetch succeeded.
     */
    suspend fun refreshWorkshopOrders(tallerId: String): Result<List<OrdenServicioDto>> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            val remoteOrders = supabase.postgrest.from("ordenes_servicio").select(columns = SupabaseProjections.ORDEN_DETALLE) {
                filter {
                    eq("taller_id", tallerId)
                }
                order("fecha_cita", order = Order.ASCENDING)
            }.decodeList<OrdenServicioDto>()
            cacheDailyOrders(tallerId, remoteOrders)
            Result.success(remoteOrders)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudieron cargar las órdenes.")))
        }
    }

    /**
     * Replaces the cached orders of one workshop with the remote orders that are dated today in La
     * Paz or have no date. Clearing first drops rows for orders that left today's list. An empty
     * match leaves the workshop with no cached rows. Every row gets the same
     * ultimaSincronizacionEpochMs, taken once before mapping.
     */
    private suspend fun cacheDailyOrders(tallerId: String, orders: List<OrdenServicioDto>) {
        val today = BoliviaFormatters.todayLaPaz()
        val now = System.currentTimeMillis()
        // Only orders without an appointment date or scheduled for today (La Paz) are cached.
        val cached = orders
            .filter { it.fechaCita == null || BoliviaFormatters.isSameLaPazDate(it.fechaCita, today) }
            .map { order ->
                val vehicle = order.vehiculoSnapshot as? JsonObject
                // A missing key or a JSON null field gives an empty string, which is then dropped
                // from the label.
                val brand = vehicle?.get("marca")?.jsonPrimitive?.contentOrNull.orEmpty()
                val model = vehicle?.get("modelo")?.jsonPrimitive?.contentOrNull.orEmpty()
                val year = vehicle?.get("anio")?.jsonPrimitive?.contentOrNull.orEmpty()
                // Blank parts are skipped before joining. For example, marca "A", modelo blank and
                // anio "2015" give "A 2015". If all three are blank, the label is "Vehículo " plus
                // the first 8 characters of vehiculoId.
                val vehicleLabel = listOf(brand, model, year)
                    .filter { it.isNotBlank() }
                    .joinToString(" ")
                    .ifBlank { "Vehículo ${order.vehiculoId.take(8)}" }
                // sintomas and diagnosticoSe are stored as their JSON text, or as null when the
                // order has none.
                DailyOrderEntity(
                    ordenId = order.id,
                    tallerId = order.tallerId,
                    numero = order.numero,
                    estado = order.estado,
                    version = order.version,
                    fechaCita = order.fechaCita,
                    vehiculoResumen = vehicleLabel,
                    sintomasJson = order.sintomas?.toString(),
                    diagnosticoSeJson = order.diagnosticoSe?.toString(),
                    diagnosticoFinal = order.diagnosticoFinal,
                    ultimaSincronizacionEpochMs = now
                )
            }
        localDao.clearDailyOrdersForTaller(tallerId)
        // The upsert is skipped on an empty list, so in that case the clear above alone decides
        // what is cached.
        if (cached.isNotEmpty()) localDao.upsertDailyOrders(cached)
    }

    /**
     * Served only from the local cache filled by refreshWorkshopOrders. It holds today's and
     * undated orders, not the full list returned by the refresh.
     */
    fun observeCachedDailyOrders(tallerId: String): Flow<List<DailyOrderEntity>> =
        localDao.observeDailyOrders(tallerId)

    /**
     * Nullable, so callers must handle a workshop with no recorded sync time.
     */
    fun observeLastSyncEpoch(tallerId: String): Flow<Long?> =
        localDao.observeLastSyncEpoch(tallerId)

    fun observeOpsForOrder(ordenId: String): Flow<List<PendingSyncOpEntity>> =
        localDao.observeOpsForOrder(ordenId)

    fun observePhotosForOrder(ordenId: String): Flow<List<PendingPhotoEntity>> =
        localDao.observePhotosForOrder(ordenId)

    /**
     * Feeds the DAO's unsynced op and photo counts into the two-flow overload, so the summing rule
     * stays in OfflineQueueRules.totalPendingCount.
     */
    fun observeTotalPendingCount(): Flow<Int> =
        observeTotalPendingCount(localDao.observeUnsyncedOpsCount(), localDao.observeUnsyncedPhotosCount())

    /**
     * Opens a per-workshop Realtime channel on public.ordenes_servicio, filtered by taller_id, and
     * emits feed events for it. The change flow is declared before subscribe, as supabase-kt
     * requires for postgres change listeners. subscribe does not wait for the join, so the
     * connection state arrives later through the overload. With no client, one notice is emitted
     * and the flow ends. Any error, including a failed subscribe, also ends the flow with a single
     * FallbackNotice instead of an exception.
     */
    fun observeRealtimeOrderChanges(tallerId: String): Flow<RealtimeFeedEvent> = flow {
        val supabase = client ?: run {
            emit(RealtimeFeedEvent.FallbackNotice("Realtime desactivado: Supabase no configurado."))
            return@flow
        }
        val channelName = "taller-ordenes-$tallerId"
        val channel = supabase.realtime.channel(channelName)
        val changeFlow = channel.postgresChangeFlow<PostgresAction>(schema = "public") {
            table = "ordenes_servicio"
            filter("taller_id", FilterOperator.EQ, tallerId)
        }
        // Sent before subscribing so the UI shows a connecting notice until the status job reports
        // SUBSCRIBED or UNSUBSCRIBED.
        emit(RealtimeFeedEvent.FallbackNotice("Conectando canal Realtime (OkHttp WebSocket)..."))
        channel.subscribe(blockUntilSubscribed = false)
        // Status, changes and unsubscribing are handled by the two-argument overload below.
        emitAll(observeRealtimeOrderChanges(channel, changeFlow))
    }.catch { error ->
        emit(RealtimeFeedEvent.FallbackNotice(SafeHttpErrorMapper.toSafeMessage(error, "Realtime WebSocket cerrado.")))
    }

    /**
     * Checks the transition locally with OrderStateRules, then calls the cambiar_estado_orden RPC
     * with the expected version and an operation id. The null-client check runs first, so it wins
     * over an invalid transition. An invalid transition fails with IllegalArgumentException and
     * makes no network call. operacionId defaults to a new UUID on each call, so a caller retrying
     * the same change must pass its earlier id to resend it.
     */
    suspend fun changeOrderState(
        ordenId: String,
        currentState: String,
        targetState: String,
        expectedVersion: Int,
        operacionId: String = UUID.randomUUID().toString(),
        diagnosticoFinal: String? = null,
        motivo: String? = null
    ): Result<Unit> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        if (!OrderStateRules.isValidMechanicTransition(currentState, targetState)) {
            return Result.failure(IllegalArgumentException("Transición no permitida de $currentState a $targetState."))
        }
        return try {
            supabase.postgrest.rpc(
                function = "cambiar_estado_orden",
                parameters = json.encodeToJsonElement(
                    CambiarEstadoOrdenParams.serializer(),
                    CambiarEstadoOrdenParams(
                        pOrdenId = ordenId,
                        pEstadoNuevo = targetState,
                        pVersionEsperada = expectedVersion,
                        pOperacionId = operacionId,
                        pDiagnosticoFinal = diagnosticoFinal?.trim()?.takeIf { it.isNotEmpty() },
                        pMotivo = motivo?.trim()?.takeIf { it.isNotEmpty() }
                    )
                ).jsonObject
            )
            Result.success(Unit)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo cambiar el estado.")))
        }
    }

    /**
     * Saves BASE quote items through the guardar_cotizacion RPC after two local gates. First,
     * OrderStateRules must allow a BASE quote in orderState. Second, QuoteCalculator must report
     * no item errors; any errors are joined with newlines into one IllegalArgumentException. A
     * null cotizacionId is sent as is. The RPC body is decoded into CotizacionGuardarResponse, and
     * a decode error is mapped like a network error.
     */
    suspend fun saveBaseQuoteDraft(
        ordenId: String,
        orderState: String,
        items: List<QuoteDraftItem>,
        cotizacionId: String? = null
    ): Result<CotizacionGuardarResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        if (!OrderStateRules.canMechanicManageBaseQuote(orderState)) {
            return Result.failure(IllegalStateException("Solo puedes editar la cotización BASE cuando la orden está EN_REVISION."))
        }
        val validation = QuoteCalculator.validateQuoteItems(items)
        if (validation.isNotEmpty()) return Result.failure(IllegalArgumentException(validation.joinToString("\n")))
        return try {
            val result = supabase.postgrest.rpc(
                function = "guardar_cotizacion",
                parameters = json.encodeToJsonElement(
                    GuardarCotizacionBaseParams.serializer(),
                    GuardarCotizacionBaseParams(
                        pOrdenId = ordenId,
                        pItems = items.toRpcInputs(),
                        pCotizacionId = cotizacionId
                    )
                ).jsonObject
            )
            Result.success(json.decodeFromString(CotizacionGuardarResponse.serializer(), result.data))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo guardar la cotización BASE.")))
        }
    }

    /**
     * Same flow as saveBaseQuoteDraft for EXTRA items, sent through guardar_cotizacion_extra with
     * an optional grupoId instead of a quote id. hasApprovedBase comes from the caller and is not
     * checked against the server here.
     */
    suspend fun saveExtraQuoteDraft(
        ordenId: String,
        orderState: String,
        hasApprovedBase: Boolean,
        items: List<QuoteDraftItem>,
        grupoId: String? = null
    ): Result<CotizacionGuardarResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        // The outcome also depends on appConfig.backendExtrasEnabled, not only on the order
        // state and base approval.
        if (!OrderStateRules.canMechanicManageExtraQuote(orderState, hasApprovedBase, appConfig.backendExtrasEnabled)) {
            return Result.failure(IllegalStateException("Los suplementos EXTRA requieren una BASE aprobada y orden en APROBADO, EN_REPARACION o EN_REVISION."))
        }
        val validation = QuoteCalculator.validateQuoteItems(items)
        if (validation.isNotEmpty()) return Result.failure(IllegalArgumentException(validation.joinToString("\n")))
        return try {
            val result = supabase.postgrest.rpc(
                function = "guardar_cotizacion_extra",
                parameters = json.encodeToJsonElement(
                    GuardarCotizacionExtraParams.serializer(),
                    GuardarCotizacionExtraParams(
                        pOrdenId = ordenId,
                        pItems = items.toRpcInputs(),
                        pGrupoId = grupoId
                    )
                ).jsonObject
            )
            Result.success(json.decodeFromString(CotizacionGuardarResponse.serializer(), result.data))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo guardar el extra.")))
        }
    }

    /**
     * Publishes a saved quote through publicar_cotizacion with no local state check. The expected
     * version and operation id go to the server, and any server error returns as a mapped failure.
     * The default operacionId is a new UUID on each call.
     */
    suspend fun publishQuote(
        cotizacionId: String,
        expectedVersion: Int,
        operacionId: String = UUID.randomUUID().toString()
    ): Result<Unit> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            supabase.postgrest.rpc(
                function = "publicar_cotizacion",
                parameters = json.encodeToJsonElement(
                    PublicarCotizacionParams.serializer(),
                    PublicarCotizacionParams(
                        pCotizacionId = cotizacionId,
                        pVersionEsperada = expectedVersion,
                        pOperacionId = operacionId
                    )
                ).jsonObject
            )
            Result.success(Unit)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo publicar la cotización.")))
        }
    }

    /**
     * Retires a quote through retirar_cotizacion. motivo is trimmed and a blank one is sent as
     * null, as in changeOrderState.
     */
    suspend fun retireQuote(
        cotizacionId: String,
        expectedVersion: Int,
        motivo: String? = null,
        operacionId: String = UUID.randomUUID().toString()
    ): Result<Unit> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            supabase.postgrest.rpc(
                function = "retirar_cotizacion",
                parameters = json.encodeToJsonElement(
                    RetirarCotizacionParams.serializer(),
                    RetirarCotizacionParams(
                        pCotizacionId = cotizacionId,
                        pVersionEsperada = expectedVersion,
                        pOperacionId = operacionId,
                        pMotivo = motivo?.trim()?.takeIf { it.isNotEmpty() }
                    )
                ).jsonObject
            )
            Result.success(Unit)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo retirar la cotización.")))
        }
    }

    /**
     * Publishes one evidence item through publicar_evidencia and decodes the RPC body into
     * PublicarEvidenciaResponse. The rest of the flow matches publishQuote.
     */
    suspend fun publishEvidence(
        evidenciaId: String,
        expectedVersion: Int,
        operacionId: String = UUID.randomUUID().toString()
    ): Result<PublicarEvidenciaResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            val response = supabase.postgrest.rpc(
                function = "publicar_evidencia",
                parameters = json.encodeToJsonElement(
                    PublicarEvidenciaParams.serializer(),
                    PublicarEvidenciaParams(
                        pEvidenciaId = evidenciaId,
                        pVersionEsperada = expectedVersion,
                        pOperacionId = operacionId
                    )
                ).jsonObject
            )
            Result.success(json.decodeFromString(PublicarEvidenciaResponse.serializer(), response.data))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo publicar la evidencia.")))
        }
    }

    /**
     * Loads the order's technical notes, then its checklist rows, each newest first by creado_en.
     * Either failure ends the call with an IllegalStateException that names the failing section
     * and keeps the original as cause, so there is no partial result. Failures are returned as
     * thrown, not replaced by a fixed fallback message as in the other remote methods.
     */
    suspend fun fetchSyncedRecords(ordenId: String): Result<SyncedWorkshopRecords> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            val notas = runCatching {
                supabase.postgrest.from("notas_tecnicas")
                    .select(columns = SupabaseProjections.NOTA_TECNICA) {
                        filter { eq("orden_id", ordenId) }
                        order("creado_en", order = Order.DESCENDING)
                    }
                    .decodeList<NotaTecnicaDto>()
            }.getOrElse {
                throw IllegalStateException("No se pudieron consultar las notas técnicas: ${SafeHttpErrorMapper.toSafeMessage(it)}", it)
            }
            val checklist = runCatching {
                supabase.postgrest.from("checklist_registros")
                    .select(columns = SupabaseProjections.CHECKLIST_REGISTRO) {
                        filter { eq("orden_id", ordenId) }
                        order("creado_en", order = Order.DESCENDING)
                    }
                    .decodeList<ChecklistRegistroDto>()
            }.getOrElse {
                throw IllegalStateException("No se pudo consultar el checklist técnico: ${SafeHttpErrorMapper.toSafeMessage(it)}", it)
            }
            Result.success(SyncedWorkshopRecords(notes = notas, checklist = checklist))
        } catch (error: Throwable) {
            Result.failure(error)
        }
    }

    /**
     * Lists every catalog entry of the workshop, active or not, sorted by codigo ascending.
     */
    suspend fun fetchCatalog(tallerId: String): Result<List<CatalogoServicioDto>> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            val catalog = supabase.postgrest.from("catalogo_servicios").select(columns = SupabaseProjections.CATALOGO_SERVICIO) {
                filter { eq("taller_id", tallerId) }
                order("codigo", order = Order.ASCENDING)
            }.decodeList<CatalogoServicioDto>()
            Result.success(catalog)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo cargar el catálogo.")))
        }
    }

    /**
     * Validates, then inserts a catalog entry when existingId is null or updates the row with that
     * id. It returns the row read back through the CATALOGO_SERVICIO projection. codigo is trimmed
     * and upper-cased and nombre is trimmed before both validation and saving; for example, "
     * fr-01 " becomes "FR-01". When repuestoPendiente is true, the part price range is left out of
     * validation and saved as null. BigDecimal amounts are sent as Double.
     */
    suspend fun saveCatalogItem(
        existingId: String?,
        tallerId: String,
        codigo: String,
        nombre: String,
        manoObraMin: BigDecimal?,
        manoObraMax: BigDecimal?,
        repuestoMin: BigDecimal?,
        repuestoMax: BigDecimal?,
        repuestoPendiente: Boolean,
        duracionMin: Int?,
        activo: Boolean
    ): Result<CatalogoServicioDto> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val cleanCodigo = codigo.trim().uppercase()
        val cleanNombre = nombre.trim()
        val validation = QuoteCalculator.validateCatalogEntry(
            codigo = cleanCodigo,
            nombre = cleanNombre,
            manoObraMin = manoObraMin,
            manoObraMax = manoObraMax,
            repuestoMin = if (repuestoPendiente) null else repuestoMin,
            repuestoMax = if (repuestoPendiente) null else repuestoMax,
            duracionMin = duracionMin,
            repuestoPendiente = repuestoPendiente
        )
        // Validation errors are joined with newlines into one IllegalArgumentException, and
        // nothing is sent.
        if (!validation.valid) return Result.failure(IllegalArgumentException(validation.errors.joinToString("\n")))
        // For example, repuestoPendiente true with repuestoMin 50 and repuestoMax 80 saves null
        // and null, while false keeps 50.0 and 80.0.
        val effectiveRepMin = if (repuestoPendiente) null else repuestoMin?.toDouble()
        val effectiveRepMax = if (repuestoPendiente) null else repuestoMax?.toDouble()
        return try {
            // A null manoObraMin, manoObraMax or duracionMin that passed validation throws at the
            // !! below. The catch then returns it as a mapped failure.
            val saved = if (existingId == null) {
                // first() takes the inserted row that the select returns.
                supabase.postgrest.from("catalogo_servicios").insert(
                    listOf(
                        CatalogoServicioInsertDto(
                            tallerId = tallerId,
                            codigo = cleanCodigo,
                            nombre = cleanNombre,
                            manoObraMin = manoObraMin!!.toDouble(),
                            manoObraMax = manoObraMax!!.toDouble(),
                            repuestoMin = effectiveRepMin,
                            repuestoMax = effectiveRepMax,
                            repuestoPendiente = repuestoPendiente,
                            duracionMin = duracionMin!!,
                            activo = activo
                        )
                    )
                ) { select(columns = SupabaseProjections.CATALOGO_SERVICIO) }.decodeList<CatalogoServicioDto>().first()
            } else {
                supabase.postgrest.from("catalogo_servicios").update(
                    CatalogoServicioUpdateDto(
                        codigo = cleanCodigo,
                        nombre = cleanNombre,
                        manoObraMin = manoObraMin!!.toDouble(),
                        manoObraMax = manoObraMax!!.toDouble(),
                        repuestoMin = effectiveRepMin,
                        repuestoMax = effectiveRepMax,
                        repuestoPendiente = repuestoPendiente,
                        duracionMin = duracionMin!!,
                        activo = activo
                    )
                ) {
                    // If no row with this id comes back, the list is empty and first() throws, so
                    // the call fails.
                    filter { eq("id", existingId) }
                    select(columns = SupabaseProjections.CATALOGO_SERVICIO)
                }.decodeList<CatalogoServicioDto>().first()
            }
            Result.success(saved)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo guardar el servicio.")))
        }
    }

    /**
     * Prefers the live Supabase user id and falls back to the stored session, so queueing still
     * works when the client is null or holds no current user. A null or blank id from both sources
     * gives a failure.
     */
    private suspend fun requireCurrentActorUid(): Result<String> {
        val uid = client?.auth?.currentUserOrNull()?.id
            ?: sessionManager.loadSession()?.user?.id
        return uid.takeIf { !it.isNullOrBlank() }
            ?.let { Result.success(it) }
            ?: Result.failure(IllegalStateException("Se requiere una sesión autenticada para guardar en cola."))
    }

    /**
     * Builds a note operation with OfflineQueueRules, which supplies the operation id, type and
     * payload and may reject the input. It then stores the operation as PENDIENTE and triggers a
     * sync. versionBase, the order version the note was written against, is kept on the row.
     */
    suspend fun queueOfflineNote(
        ordenId: String,
        tallerId: String,
        versionBase: Int,
        nota: String
    ): Result<PendingSyncOpEntity> {
        // getOrElse returns from queueOfflineNote itself, so a missing user stops before any draft
        // or write.
        val actorUid = requireCurrentActorUid().getOrElse { return Result.failure(it) }
        val draft = OfflineQueueRules.createNoteDraft(
            ordenId = ordenId,
            tallerId = tallerId,
            actorUid = actorUid,
            nota = nota,
            versionBase = versionBase,
            createdAtIso = Instant.now().toString()
        ).getOrElse { return Result.failure(it) }
        val entity = PendingSyncOpEntity(
            operacionId = draft.operacionId,
            ordenId = draft.ordenId,
            tallerId = draft.tallerId,
            actorUid = draft.actorUid,
            tipo = draft.tipo,
            payloadJson = draft.payloadJson,
            versionBase = draft.versionBase,
            syncStatus = "PENDIENTE",
            lastError = null,
            createdAtEpochMs = System.currentTimeMillis()
        )
        // The row is written before the scheduler is triggered so the sync run can find it.
        localDao.insertOpIdempotent(entity)
        SyncScheduler.triggerImmediate(context)
        return Result.success(entity)
    }

    /**
     * Same flow as queueOfflineNote for one checklist point with its estado and observacion. This
     * draft builder takes no creation timestamp.
     */
    suspend fun queueOfflineChecklist(
        ordenId: String,
        tallerId: String,
        versionBase: Int,
        punto: String,
        estado: String,
        observacion: String
    ): Result<PendingSyncOpEntity> {
        val actorUid = requireCurrentActorUid().getOrElse { return Result.failure(it) }
        val draft = OfflineQueueRules.createChecklistDraft(
            ordenId = ordenId,
            tallerId = tallerId,
            actorUid = actorUid,
            punto = punto,
            estado = estado,
            observacion = observacion,
            versionBase = versionBase
        ).getOrElse { return Result.failure(it) }
        val entity = PendingSyncOpEntity(
            operacionId = draft.operacionId,
            ordenId = draft.ordenId,
            tallerId = draft.tallerId,
            actorUid = draft.actorUid,
            tipo = draft.tipo,
            payloadJson = draft.payloadJson,
            versionBase = draft.versionBase,
            syncStatus = "PENDIENTE",
            lastError = null,
            createdAtEpochMs = System.currentTimeMillis()
        )
        localDao.insertOpIdempotent(entity)
        SyncScheduler.triggerImmediate(context)
        return Result.success(entity)
    }

    /**
     * Points a queued operation at the server's version. The DAO swaps in a fresh operacionId and
     * newVersionBase, then sync is triggered. The new id makes the retry a distinct operation from
     * the one sent before.
     */
    suspend fun retryOpWithServerVersion(operacionId: String, serverVersion: Int) {
        localDao.requeueWithNewOperationId(
            oldOperacionId = operacionId,
            newOperacionId = UUID.randomUUID().toString(),
            newVersionBase = serverVersion
        )
        SyncScheduler.triggerImmediate(context)
    }

    /**
     * Removes the queued operation from the local store only; nothing is sent and no sync is
     * triggered.
     */
    suspend fun discardPendingOp(operacionId: String) {
        localDao.deleteOp(operacionId)
    }

    /**
     * Resolves the acting user, then has PhotoProcessor turn the source image into a private local
     * draft with path, size and sha256. It records the draft as a pending upload and triggers
     * sync. A missing session fails before the image is read, and a processing failure stores
     * nothing.
     */
    suspend fun savePrivatePendingPhoto(
        ordenId: String,
        tallerId: String,
        sourceUri: Uri
    ): Result<PendingPhotoEntity> {
        val actorUid = requireCurrentActorUid().getOrElse { return Result.failure(it) }
        val draft = PhotoProcessor.processToPrivateDraft(context, sourceUri, ordenId).getOrElse { return Result.failure(it) }
        // Photos are always queued as image/jpeg in category REVISION. objectPath and reservationId
        // start null.
        val entity = PendingPhotoEntity(
            id = draft.id,
            ordenId = ordenId,
            tallerId = tallerId,
            actorUid = actorUid,
            localPath = draft.localPath,
            sizeBytes = draft.sizeBytes,
            sha256 = draft.sha256,
            mime = "image/jpeg",
            finalidad = "REVISION",
            objectPath = null,
            reservationId = null,
            syncStatus = "PENDIENTE",
            lastError = null,
            createdAtEpochMs = System.currentTimeMillis()
        )
        localDao.insertPhotoIdempotent(entity)
        SyncScheduler.triggerImmediate(context)
        return Result.success(entity)
    }

    fun triggerSyncNow() {
        SyncScheduler.triggerImmediate(context)
    }

    private fun List<QuoteDraftItem>.toRpcInputs(): List<CotizacionItemInput> =
        map { item ->
            CotizacionItemInput(
                descripcion = item.descripcion.trim(),
                servicioCodigo = item.servicioCodigo,
                cantidad = item.cantidad.toDouble(),
                precioUnitario = item.precioUnitarioBob.toDouble()
            )
        }

    /**
     * Emits feed events for every change on [changeFlow] and for the connection status of [channel].
     * The channel is unsubscribed when collection ends.
     */
    fun observeRealtimeOrderChanges(
        channel: RealtimeChannel,
        changeFlow: Flow<PostgresAction>,
    ): Flow<RealtimeFeedEvent> = channelFlow {
        // coroutineScope waits for its children, so the status job must be cancelled in the
        // finally below. Otherwise its endless collection would keep this block from completing
        // after the change flow ends.
        coroutineScope {
            val statusJob = launch {
                // A dropped socket leaves the channel itself SUBSCRIBED until it rejoins, so while the
                // client's socket is not connected a subscribed channel counts as UNSUBSCRIBED.
                channel.status.combine(channel.realtime.status) { status, socket ->
                    if (status == RealtimeChannel.Status.SUBSCRIBED && socket != Realtime.Status.CONNECTED) RealtimeChannel.Status.UNSUBSCRIBED else status
                }.collect { status ->
                    when (status) {
                        // For example, a SUBSCRIBED channel whose socket is not yet CONNECTED
                        // counts as UNSUBSCRIBED and sends the fallback notice; once the socket is
                        // CONNECTED it sends Connected. Other channel states send nothing.
                        RealtimeChannel.Status.SUBSCRIBED ->
                            send(RealtimeFeedEvent.Connected("Realtime en vivo conectado."))
                        RealtimeChannel.Status.UNSUBSCRIBED ->
                            send(RealtimeFeedEvent.FallbackNotice("Realtime desconectado; usa Actualizar como respaldo."))
                        else -> Unit
                    }
                }
            }
            try {
                // Each change yields the same OrderChanged event. The action's content is not
                // read, so inserts, updates and deletes look alike.
                changeFlow.collect {
                    send(RealtimeFeedEvent.OrderChanged("Actualización recibida en tiempo real."))
                }
            } finally {
                statusJob.cancel()
                // Unsubscribe failures are ignored so cleanup never replaces the error that ended
                // collection. NonCancellable lets it run when the collector was cancelled.
                withContext(NonCancellable) { runCatching { channel.unsubscribe() } }
            }
        }
    }.catch {
        // Any error from the status or change collection ends the flow with this one notice, so
        // the caller's catch in the one-argument overload never sees it.
        emit(RealtimeFeedEvent.FallbackNotice("Actualización en vivo no disponible. Usa Actualizar para refrescar la cola."))
    }

    /**
     * combine waits for a first value from each flow, then recomputes on every change of either
     * count.
     */
    fun observeTotalPendingCount(
        pendingOps: Flow<Int>,
        pendingPhotos: Flow<Int>,
    ): Flow<Int> = combine(pendingOps, pendingPhotos) { ops, photos ->
        OfflineQueueRules.totalPendingCount(ops, photos)
    }
}
