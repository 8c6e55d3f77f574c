/*
 * Drives the mechanic's order detail screen by keeping one OrderDetailUiState in a StateFlow that
 * the screen collects; every action changes it through copy, so fields an action does not touch
 * keep their values. load starts collectors over locally cached orders, queued operations and
 * queued photos, then fetches the order bundle, catalog and synced notes and checklist. The server
 * actions for state changes, BASE and EXTRA quote drafts, publishing or retiring quotes and
 * publishing evidence share one flow: set isMutating and clear message and error, call a
 * repository, then either post a message and re-fetch through refreshRemote or post an error.
 * One-shot values such as whatsappLaunchUri, signedEvidenceUrlToOpen and vehicleQrResponse stay in
 * state until the matching consume or dismiss method clears them. Quote draft items exist only in
 * this state until a save call sends them.
 */
package bo.semecanicos.app.ui.mechanic

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.config.AppConfig
import bo.semecanicos.app.data.repository.GarageRepository
import bo.semecanicos.app.data.repository.MechanicRepository
import bo.semecanicos.app.data.repository.OrderRepository
import bo.semecanicos.app.domain.QuoteCalculator
import bo.semecanicos.app.domain.QuoteDraftItem
import bo.semecanicos.app.domain.WhatsAppLinkBuilder
import java.math.BigDecimal
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes all its collaborators through the constructor; the nested Factory wires them from the
 * application object.
 */
class OrderDetailViewModel(
    private val context: Context,
    private val appConfig: AppConfig,
    private val orderRepository: OrderRepository,
    private val mechanicRepository: MechanicRepository,
    private val garageRepository: GarageRepository,
) : ViewModel() {

    /**
     * The backend and tracking flags are copied from appConfig once, at construction, so later
     * config changes do not reach an existing instance.
     */
    private val _state = MutableStateFlow(
        OrderDetailUiState(
            backendExtrasEnabled = appConfig.backendExtrasEnabled,
            backendEvidenciasEnabled = appConfig.backendEvidenciasEnabled,
            backendOfflineSyncEnabled = appConfig.backendOfflineSyncRpcEnabled,
            isPublicTrackingConfigured = appConfig.isPublicTrackingLinkConfigured,
            validatedWebOrigin = appConfig.validatedWebOrigin,
        ),
    )
    /**
     * Read-only view for the UI. All writes go through _state.update, which applies each copy
     * atomically against the latest value, so concurrent coroutines do not lose one another's
     * fields.
     */
    val state: StateFlow<OrderDetailUiState> = _state.asStateFlow()

    /**
     * Parent job of the three local collectors, kept so a later load can stop the old ones before
     * observing another order.
     */
    private var localObserversJob: Job? = null

    /**
     * Observers start first, so cached data and queued work can show while the remote fetch is
     * still running or after it has failed.
     */
    fun load(orderId: String, tallerId: String) {
        startLocalObservers(orderId, tallerId)
        refreshRemote(orderId, tallerId)
    }

    private fun startLocalObservers(orderId: String, tallerId: String) {
        // Without this cancel, calling load again would leave the previous order's collectors
        // writing into the same state alongside the new ones.
        localObserversJob?.cancel()
        // The three child launches below run under this one job, so cancelling it stops all of
        // them together. Each child writes a different field, so their updates never overwrite one
        // another.
        localObserversJob = viewModelScope.launch {
            launch {
                // The first cached entry for this order wins; if none matches, cachedOrder becomes
                // null rather than keeping its old value.
                mechanicRepository.observeCachedDailyOrders(tallerId).collect { daily ->
                    val match = daily.find { it.ordenId == orderId }
                    _state.update { it.copy(cachedOrder = match) }
                }
            }
            // Queued offline operations for this order are mirrored into pendingOps on every
            // emission of the repository flow.
            launch {
                mechanicRepository.observeOpsForOrder(orderId).collect { ops ->
                    _state.update { it.copy(pendingOps = ops) }
                }
            }
            // Queued photos for this order are mirrored into pendingPhotos the same way.
            launch {
                mechanicRepository.observePhotosForOrder(orderId).collect { photos ->
                    _state.update { it.copy(pendingPhotos = photos) }
                }
            }
        }
    }

    /**
     * The three fetches run one after another inside one coroutine. Only the order detail result
     * decides success; catalog and synced-record failures are reported but not fatal. Each call
     * launches a new coroutine and nothing cancels an earlier one, so back-to-back refreshes can
     * both complete.
     */
    fun refreshRemote(orderId: String, tallerId: String) {
        viewModelScope.launch {
            // isLoading is raised and the previous error is cleared before any network call, so a
            // stale error does not sit beside the spinner.
            _state.update { it.copy(isLoading = true, error = null) }
            val remote = orderRepository.fetchOrderDetail(orderId)
            val catalog = mechanicRepository.fetchCatalog(tallerId)
            val synced = mechanicRepository.fetchSyncedRecords(orderId)

            // The catalog and synced results are applied only inside this branch. When the order
            // detail fetch fails, they are discarded even if they succeeded, and the previous
            // bundle stays as it was.
            remote.onSuccess { bundle ->
                // Sincronizar borrador BASE desde el servidor si existe
                val serverBaseItems = bundle.cotizaciones
                    .firstOrNull { it.cotizacion.tipo == "BASE" && it.cotizacion.estado == "BORRADOR" }
                    ?.items
                    ?.map { dto ->
                        QuoteDraftItem(
                            descripcion = dto.descripcion,
                            servicioCodigo = dto.servicioCodigo,
                            cantidad = BigDecimal.valueOf(dto.cantidad),
                            precioUnitarioBob = BigDecimal.valueOf(dto.precioUnitario),
                            idLocal = dto.id.ifBlank { UUID.randomUUID().toString() },
                        )
                    } ?: emptyList()

                // Fields fed by a failed side fetch keep their old values. Server BASE draft items
                // seed the local draft only when it is empty, so unsaved local edits survive a
                // refresh. Error example: if both side fetches fail with "timeout", error becomes
                // "Catálogo: timeout\nNotas/checklist: timeout". If both succeed, the empty list
                // maps to a null error.
                _state.update { st ->
                    st.copy(
                        isLoading = false,
                        bundle = bundle,
                        catalog = catalog.getOrNull() ?: st.catalog,
                        quoteDraftItems = if (st.quoteDraftItems.isEmpty()) serverBaseItems else st.quoteDraftItems,
                        syncedNotes = synced.getOrNull()?.notes ?: st.syncedNotes,
                        syncedChecklist = synced.getOrNull()?.checklist ?: st.syncedChecklist,
                        error = listOfNotNull(
                            catalog.exceptionOrNull()?.message?.let { "Catálogo: $it" },
                            synced.exceptionOrNull()?.message?.let { "Notas/checklist: $it" },
                        ).takeIf { it.isNotEmpty() }?.joinToString("\n"),
                    )
                }
            }.onFailure { err ->
                _state.update {
                    // When the exception has no message, this fallback text is shown. The screen
                    // then relies on the local collectors started in load.
                    it.copy(
                        isLoading = false,
                        error = err.message ?: "Sin conexión: mostrando caché local si está disponible.",
                    )
                }
            }
        }
    }

    /**
     * The caller's version is passed as expectedVersion, and targetState is echoed in the success
     * message as given.
     */
    fun changeState(orderId: String, tallerId: String, currentState: String, targetState: String, version: Int) {
        viewModelScope.launch {
            // Clearing message and error at the start means only this action's outcome is shown
            // when it finishes.
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            val result = mechanicRepository.changeOrderState(
                ordenId = orderId,
                currentState = currentState,
                targetState = targetState,
                expectedVersion = version,
            )
            result.onSuccess {
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        message = "Estado actualizado a $targetState.",
                    )
                }
                // Re-fetching after success brings in the server's new state and version, so the
                // next action is made against fresh data. This starts its own coroutine and sets
                // isLoading.
                refreshRemote(orderId, tallerId)
            }.onFailure { err ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        error = err.message ?: "No se pudo cambiar el estado.",
                    )
                }
            }
        }
    }

    /**
     * Parsing runs synchronously on the caller's thread. Only the combined list decides
     * acceptance: if validation rejects it, the draft stays unchanged and only error is set.
     */
    fun addQuoteDraftItem(descripcion: String, servicioCodigo: String?, cantidadStr: String, precioStr: String) {
        // Trimming and turning a comma into a dot accepts decimal-comma input: " 1,5 " parses as
        // 1.5. "1.234,5" becomes "1.234.5", which fails to parse and yields null.
        val qty = cantidadStr.trim().replace(",", ".").toBigDecimalOrNull()
        val precio = precioStr.trim().replace(",", ".").toBigDecimalOrNull()
        // This only checks that the numbers parse. The >0 and >=0 ranges named in the message are
        // left to QuoteCalculator.validateQuoteItems below.
        if (descripcion.isBlank() || qty == null || precio == null) {
            _state.update { it.copy(error = "Completa descripción, cantidad (>0) y precio unitario (>=0) válidos.") }
            return
        }
        val item = QuoteDraftItem(
            idLocal = UUID.randomUUID().toString(),
            descripcion = descripcion.trim(),
            servicioCodigo = servicioCodigo,
            cantidad = qty,
            precioUnitarioBob = precio,
        )
        // The candidate list is built from a snapshot of the current state and validated as a
        // whole, so rules that span items see the new one.
        val next = _state.value.quoteDraftItems + item
        val errors = QuoteCalculator.validateQuoteItems(next)
        if (errors.isNotEmpty()) {
            _state.update { it.copy(error = errors.joinToString("\n")) }
            return
        }
        // The validated list replaces the draft outright, and any earlier error is cleared.
        _state.update { it.copy(quoteDraftItems = next, error = null) }
    }

    /**
     * Every item with the given idLocal is removed; an unknown id leaves the list unchanged.
     */
    fun removeQuoteDraftItem(idLocal: String) {
        _state.update { st ->
            st.copy(quoteDraftItems = st.quoteDraftItems.filterNot { it.idLocal == idLocal })
        }
    }

    /**
     * The item list is read from state when the coroutine runs, not when the call is made. The
     * local draft is not cleared on success, so the following refresh keeps it instead of
     * reseeding from the server.
     */
    fun saveBaseQuoteDraft(orderId: String, tallerId: String, orderState: String, existingDraftId: String?) {
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            // existingDraftId is passed as cotizacionId; how a null value is handled is up to the
            // repository.
            val result = mechanicRepository.saveBaseQuoteDraft(
                ordenId = orderId,
                orderState = orderState,
                items = _state.value.quoteDraftItems,
                cotizacionId = existingDraftId,
            )
            result.onSuccess { saved ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        message = "Borrador BASE v${saved.numeroVersion} guardado.",
                    )
                }
                // The refresh brings back the saved BORRADOR quote, including its new
                // numeroVersion.
                refreshRemote(orderId, tallerId)
            }.onFailure { err ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        error = err.message ?: "No se pudo guardar la cotización BASE.",
                    )
                }
            }
        }
    }

    /**
     * Mirrors addQuoteDraftItem but works on extraDraftItems, which is kept separate from the BASE
     * draft and has its own error text.
     */
    fun addExtraDraftItem(descripcion: String, servicioCodigo: String?, cantidadStr: String, precioStr: String) {
        val qty = cantidadStr.trim().replace(",", ".").toBigDecimalOrNull()
        val precio = precioStr.trim().replace(",", ".").toBigDecimalOrNull()
        if (descripcion.isBlank() || qty == null || precio == null) {
            _state.update { it.copy(error = "Completa descripción, cantidad (>0) y precio unitario (>=0) del ítem EXTRA.") }
            return
        }
        val item = QuoteDraftItem(
            idLocal = UUID.randomUUID().toString(),
            descripcion = descripcion.trim(),
            servicioCodigo = servicioCodigo,
            cantidad = qty,
            precioUnitarioBob = precio,
        )
        // The EXTRA list is validated with the same QuoteCalculator rules as the BASE list.
        val next = _state.value.extraDraftItems + item
        val errors = QuoteCalculator.validateQuoteItems(next)
        if (errors.isNotEmpty()) {
            _state.update { it.copy(error = errors.joinToString("\n")) }
            return
        }
        // Only extraDraftItems changes; the BASE draft is never touched by the EXTRA methods.
        _state.update { it.copy(extraDraftItems = next, error = null) }
    }

    /**
     * Removes every EXTRA item with this idLocal; an unknown id is a no-op.
     */
    fun removeExtraDraftItem(idLocal: String) {
        _state.update { st ->
            st.copy(extraDraftItems = st.extraDraftItems.filterNot { it.idLocal == idLocal })
        }
    }

    /**
     * A null grupoId clears the selection. The stored value is sent as grupoId by
     * saveExtraQuoteDraft.
     */
    fun selectExtraGrupo(grupoId: String?) {
        _state.update { it.copy(selectedExtraGrupoId = grupoId) }
    }

    /**
     * The items and the selected group are both read from state when the coroutine runs.
     * hasApprovedBase comes from the caller and is passed through unchanged.
     */
    fun saveExtraQuoteDraft(orderId: String, tallerId: String, orderState: String, hasApprovedBase: Boolean) {
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            val result = mechanicRepository.saveExtraQuoteDraft(
                ordenId = orderId,
                orderState = orderState,
                hasApprovedBase = hasApprovedBase,
                items = _state.value.extraDraftItems,
                grupoId = _state.value.selectedExtraGrupoId,
            )
            // Unlike the BASE save, success empties the EXTRA draft and the group selection, so
            // the next supplement starts blank. The message shows only the first eight characters
            // of the returned grupoId.
            result.onSuccess { saved ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        extraDraftItems = emptyList(),
                        selectedExtraGrupoId = null,
                        message = "Suplemento EXTRA v${saved.numeroVersion} guardado en grupo ${saved.grupoId.take(8)}.",
                    )
                }
                // The re-fetch picks up the new supplement in the order bundle.
                refreshRemote(orderId, tallerId)
            }.onFailure { err ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        error = err.message ?: "No se pudo guardar el suplemento EXTRA.",
                    )
                }
            }
        }
    }

    /**
     * tipo is used only in the success message; the repository call gets only the quote id and
     * version.
     */
    fun publishQuote(orderId: String, tallerId: String, cotizacionId: String, tipo: String, version: Int) {
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            mechanicRepository.publishQuote(cotizacionId, version).onSuccess {
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        message = "Cotización $tipo publicada al cliente.",
                    )
                }
                refreshRemote(orderId, tallerId)
            }.onFailure { err ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        error = err.message ?: "No se pudo publicar la cotización.",
                    )
                }
            }
        }
    }

    /**
     * Sends the given version as expectedVersion together with a fixed motivo text, then
     * re-fetches on success.
     */
    fun retireQuote(orderId: String, tallerId: String, cotizacionId: String, tipo: String, version: Int) {
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            mechanicRepository.retireQuote(
                cotizacionId = cotizacionId,
                expectedVersion = version,
                motivo = "Retirada por el taller para revisión",
            ).onSuccess {
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        message = "Cotización $tipo retirada.",
                    )
                }
                refreshRemote(orderId, tallerId)
            }.onFailure { err ->
                _state.update { st ->
                    st.copy(
                        isMutating = false,
                        error = err.message ?: "No se pudo retirar la cotización.",
                    )
                }
            }
        }
    }

    /**
     * Emite el seguimiento de la orden y prepara la URI de WhatsApp con el enlace público.
     */
    fun prepareWhatsAppTrackingLink(orderId: String, orderNumero: Long, workshopName: String, rawPhone: String) {
        // Checked before any coroutine or network call, so no tracking token is issued when links
        // cannot be built.
        if (!appConfig.isPublicTrackingLinkConfigured) {
            _state.update {
                it.copy(
                    error = "Envío por WhatsApp deshabilitado: configura web.origin (o WEB_ORIGIN) con la URL pública HTTPS (no localhost).",
                )
            }
            return
        }
        // Each call asks the server to issue tracking through emitirSeguimiento before any link is
        // built.
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            orderRepository.emitirSeguimiento(orderId).onSuccess { dto ->
                val token = dto.trackingToken?.trim()
                // A null token and a token that is blank after trimming are treated the same: the
                // flow stops with an error, and isMutating is reset here because return@onSuccess
                // skips the rest of the branch.
                if (token.isNullOrEmpty()) {
                    _state.update {
                        it.copy(
                            isMutating = false,
                            error = "La RPC emitir_seguimiento no devolvió tracking_token.",
                        )
                    }
                    return@onSuccess
                }
                // Two steps, each returning a Result: first the public tracking URL from webOrigin
                // and the token, then the WhatsApp URI that carries it. A failure in either step
                // puts its exception message into error, which may be null.
                WhatsAppLinkBuilder
                    .buildPublicTrackingUrl(appConfig.webOrigin, token, appConfig.isReleaseBuild)
                    .fold(
                        onSuccess = { url ->
                            WhatsAppLinkBuilder.buildOrderTrackingUriString(
                                rawPhone,
                                orderNumero,
                                workshopName,
                                url,
                            ).fold(
                                onSuccess = { uri ->
                                    _state.update {
                                        // The URI is left in state for the screen to launch; the
                                        // message says that sending still needs the user to press
                                        // Enviar in WhatsApp.
                                        it.copy(
                                            isMutating = false,
                                            whatsappLaunchUri = uri,
                                            message = "Abriendo borrador en WhatsApp. El envío se confirma manualmente al pulsar Enviar en WhatsApp.",
                                        )
                                    }
                                },
                                onFailure = { ex ->
                                    _state.update {
                                        // The builder's failure message is shown as is, with no
                                        // fallback text.
                                        it.copy(isMutating = false, error = ex.message)
                                    }
                                },
                            )
                        },
                        onFailure = { ex ->
                            _state.update { it.copy(isMutating = false, error = ex.message) }
                        },
                    )
            }.onFailure { err ->
                _state.update {
                    it.copy(
                        isMutating = false,
                        error = err.message ?: "No se pudo emitir el enlace de seguimiento.",
                    )
                }
            }
        }
    }

    /**
     * Clearing the URI after launch keeps a later state emission from opening WhatsApp a second
     * time.
     */
    fun consumeWhatsAppUri() {
        _state.update { it.copy(whatsappLaunchUri = null) }
    }

    // ── QR de vehículo ───────────────────────────────────────────

    /** Emite el QR del vehículo y lo deja listo para mostrarlo en el diálogo. */
    fun emitVehicleQr(vehiculoId: String) {
        // Unlike most server actions, this does not clear message, so an earlier message can still
        // be shown next to the QR result.
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, error = null) }
            // The QR result stays in vehicleQrResponse until it is dismissed or revoked.
            garageRepository.emitirQrVehiculo(vehiculoId).onSuccess { result ->
                _state.update { it.copy(isMutating = false, vehicleQrResponse = result) }
            }.onFailure { e ->
                _state.update { it.copy(isMutating = false, error = e.message ?: "No se pudo emitir QR.") }
            }
        }
    }

    /** Revoca el QR vigente de un vehículo y cierra el diálogo de QR generado. */
    fun revokeVehicleQr(vehiculoId: String) {
        // Success both hides the QR dialog and reports the count of revoked codes taken from
        // res.revocados.
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, error = null) }
            garageRepository.revocarQrVehiculo(vehiculoId).onSuccess { res ->
                _state.update {
                    // Setting vehicleQrResponse to null here is what closes the dialog; revoking
                    // does not refresh the order.
                    it.copy(
                        isMutating = false,
                        vehicleQrResponse = null,
                        message = "QR del vehículo revocado (${res.revocados}).",
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(isMutating = false, error = e.message ?: "No se pudo revocar QR.") }
            }
        }
    }

    /** Cierra el diálogo de QR generado. */
    fun dismissVehicleQrDialog() {
        // Only the local result is cleared; the issued QR stays valid until revokeVehicleQr is
        // called.
        _state.update { it.copy(vehicleQrResponse = null) }
    }

    // ── Evidencia publicada ───────────────────────────────────────

    /**
     * Publica una evidencia para el cliente. La evidencia publicada es inmutable.
     */
    fun publishEvidence(orderId: String, tallerId: String, evidenciaId: String, version: Int) {
        // The evidence version is sent with the publish call, and success re-fetches so the order
        // detail shows the published evidence.
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, message = null, error = null) }
            mechanicRepository.publishEvidence(evidenciaId, version).onSuccess {
                _state.update { it.copy(isMutating = false, message = "Evidencia publicada para el cliente (inmutable).") }
                refreshRemote(orderId, tallerId)
            }.onFailure { err ->
                _state.update { it.copy(isMutating = false, error = err.message ?: "No se pudo publicar la evidencia.") }
            }
        }
    }

    /**
     * Obtiene la URL de una evidencia y la deja en el estado como `signedEvidenceUrlToOpen`.
     */
    fun openEvidenceUrl(evidenciaId: String) {
        // The URL from the response is stored for the screen to open, and consumeEvidenceUrl
        // clears it afterwards.
        viewModelScope.launch {
            _state.update { it.copy(isMutating = true, error = null) }
            orderRepository.obtenerUrlEvidencia(evidenciaId).onSuccess { response ->
                _state.update { it.copy(isMutating = false, signedEvidenceUrlToOpen = response.url) }
            }.onFailure { err ->
                _state.update { it.copy(isMutating = false, error = err.message ?: "No se pudo obtener la URL de la evidencia.") }
            }
        }
    }

    /** Limpia la URL de evidencia ya consumida. */
    fun consumeEvidenceUrl() {
        // Without this reset, the same URL would be opened again on the next state emission.
        _state.update { it.copy(signedEvidenceUrlToOpen = null) }
    }

    // ── Cola offline ────────────────────────────────────────────────────

    /**
     * Guarda una nota técnica en la cola local para sincronizarla con el servidor.
     * [versionBase] es la versión de la orden sobre la que se registra la nota.
     */
    fun queueOfflineNote(orderId: String, tallerId: String, versionBase: Int, nota: String) {
        viewModelScope.launch {
            // Unlike the server actions, queueing does not touch isMutating. On failure,
            // error is set to the exception message, which may be null.
            mechanicRepository.queueOfflineNote(orderId, tallerId, versionBase, nota).onSuccess {
                _state.update { st -> st.copy(message = "Nota técnica guardada en cola local y enviada a sincronizar.", error = null) }
            }.onFailure { err ->
                _state.update { st -> st.copy(error = err.message) }
            }
        }
    }

    // ── Checklist técnico ────────────────────────────

    /**
     * Guarda un ítem de checklist técnico en la cola local para sincronizarlo con el servidor.
     */
    fun queueOfflineChecklist(
        orderId: String,
        tallerId: String,
        versionBase: Int,
        punto: String,
        estado: String,
        observacion: String?,
    ) {
        viewModelScope.launch {
            // A null observacion is sent as an empty string. Like the note queue, this leaves
            // isMutating alone and may set a null error.
            mechanicRepository.queueOfflineChecklist(orderId, tallerId, versionBase, punto, estado, observacion.orEmpty()).onSuccess {
                _state.update { st -> st.copy(message = "Ítem de checklist guardado en cola local y enviado a sincronizar.", error = null) }
            }.onFailure { err ->
                _state.update { st -> st.copy(error = err.message) }
            }
        }
    }

    // ── Conflictos de sincronización ─────────────────────────────────────

    /**
     * Reintenta una operación en conflicto usando la versión actual del servidor [currentVersion].
     */
    fun retryConflictOpWithCurrentVersion(operacionId: String, currentVersion: Int) {
        // The message is posted once the repository call returns. Its result is not inspected
        // here, and isMutating is not touched.
        viewModelScope.launch {
            mechanicRepository.retryOpWithServerVersion(operacionId, currentVersion)
            _state.update { it.copy(message = "Reintentando sincronización con versión $currentVersion.") }
        }
    }

    /** Descarta una operación pendiente de la cola local. */
    fun discardPendingOp(operacionId: String) {
        // Same shape as the retry: the repository call runs, then a fixed message is posted.
        viewModelScope.launch {
            mechanicRepository.discardPendingOp(operacionId)
            _state.update { it.copy(message = "Borrador descartado de la cola local.") }
        }
    }

    // ── Fotos ────────────────────────────────────────────

    /**
     * Comprime la foto sin EXIF y la encola para la subida privada.
     */
    fun savePrivatePendingPhoto(orderId: String, tallerId: String, uri: Uri) {
        // The Uri is handed to the repository, and success reports the size of the resulting job.
        viewModelScope.launch {
            mechanicRepository.savePrivatePendingPhoto(orderId, tallerId, uri).onSuccess { job ->
                _state.update {
                    // The size is divided by 1024 for display, so 153600 bytes shows as 150 KB.
                    it.copy(
                        message = "Foto comprimida sin EXIF (${job.sizeBytes / 1024} KB) en cola de subida privada.",
                        error = null,
                    )
                }
            }.onFailure { err ->
                _state.update { it.copy(error = err.message ?: "No se pudo procesar la foto.") }
            }
        }
    }

    /** Solicita una sincronización inmediata en segundo plano. */
    fun triggerSyncNow() {
        // Runs synchronously with no coroutine, so the message is posted right away, whatever the
        // sync later does.
        mechanicRepository.triggerSyncNow()
        _state.update { it.copy(message = "Sincronización en segundo plano solicitada.") }
    }

    /**
     * Builds the ViewModel from the dependencies held by the application object, and passes the
     * application itself as context.
     */
    class Factory(
        private val app: SemecanicosApp,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is ignored and an OrderDetailViewModel is always built, so this factory must
         * only be used to request that class; otherwise the unchecked cast fails at the call site.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            OrderDetailViewModel(
                context = app,
                appConfig = app.appConfig,
                orderRepository = app.orderRepository,
                mechanicRepository = app.mechanicRepository,
                garageRepository = app.garageRepository,
            ) as T
    }
}
