/*
 * Manages the signed-in user's vehicle rows through the Supabase client, and calls database RPCs
 * and an edge function for vehicle QR codes and identifying a vehicle from free text. Each public
 * method first returns a failure if the client is null. It then does its network work inside
 * try/catch, rethrowing cancellation and wrapping any other error in an IllegalStateException
 * whose message SafeHttpErrorMapper builds from a per-operation fallback. Field checks run through
 * VehicleValidation before any request. The active-vehicle limit is judged against a count the
 * caller passes in, so it is only as accurate as that count.
 */
package bo.semecanicos.app.data.repository

import bo.semecanicos.app.core.network.SafeHttpErrorMapper
import bo.semecanicos.app.core.network.edgeResponse
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.data.remote.EmitirQrVehiculoParams
import bo.semecanicos.app.data.remote.EmitirQrVehiculoResponse
import bo.semecanicos.app.data.remote.IdentificarVehiculoResponseDto
import bo.semecanicos.app.data.remote.ResolverQrVehiculoParams
import bo.semecanicos.app.data.remote.ResolverQrVehiculoResponse
import bo.semecanicos.app.data.remote.RevocarQrVehiculoParams
import bo.semecanicos.app.data.remote.RevocarQrVehiculoResponse
import bo.semecanicos.app.data.remote.SupabaseProjections
import bo.semecanicos.app.data.remote.TriageEdgeError
import bo.semecanicos.app.data.remote.VehiculoArchiveDto
import bo.semecanicos.app.data.remote.VehiculoDto
import bo.semecanicos.app.data.remote.VehiculoInsertDto
import bo.semecanicos.app.data.remote.VehiculoUpdateDto
import bo.semecanicos.app.domain.QrTokenParser
import bo.semecanicos.app.domain.VehicleValidation
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.functions.functions
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Gestión de `vehiculos` alineada con [VehicleValidation], QR de vehículo e identificación por texto.
 */
class GarageRepository(private val client: SupabaseClient?) {

    /**
     * Encodes RPC parameter objects into JsonObject form and decodes the raw text bodies that the
     * RPCs and the edge function return.
     */
    private val json: Json = SupabaseClientProvider.getJson()

    /**
     * Returns only rows whose perfil_id equals the current user's id, newest creado_en first. With
     * the default includeArchived = true, archived rows are included. Without a session it fails
     * before any request.
     */
    suspend fun fetchVehicles(includeArchived: Boolean = true): Result<List<VehiculoDto>> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val uid = supabase.auth.currentUserOrNull()?.id
            ?: return Result.failure(IllegalStateException("Sesión requerida."))
        return try {
            val list = supabase.postgrest["vehiculos"].select(SupabaseProjections.VEHICULO) {
                filter {
                    eq("perfil_id", uid)
                    // The filters inside one filter block are combined, so includeArchived = false
                    // yields perfil_id = uid AND archivado = false.
                    if (!includeArchived) eq("archivado", false)
                }
                order("creado_en", Order.DESCENDING)
            }.decodeList<VehiculoDto>()
            Result.success(list)
        } catch (e: Throwable) {
            // Cancellation must propagate; turning it into a Result would let a cancelled
            // coroutine carry on as if the request had merely failed.
            if (e is CancellationException) throw e
            Result.failure(
                IllegalStateException(
                    SafeHttpErrorMapper.toSafeMessage(e, "No se pudieron cargar los vehículos."),
                ),
            )
        }
    }

    /**
     * Checks run in a fixed order: client, session, active limit, field validation, then the
     * insert. The error text names a limit of 10, but the actual rule is whatever
     * canActivateVehicle applies to currentActiveCount.
     */
    suspend fun createVehicle(
        marca: String,
        modelo: String,
        anioText: String,
        anioAproximado: Boolean,
        categoria: String,
        origen: String,
        alias: String,
        placa: String,
        currentActiveCount: Int,
    ): Result<VehiculoDto> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val uid = supabase.auth.currentUserOrNull()?.id ?: return Result.failure(IllegalStateException("Sesión requerida."))

        if (!VehicleValidation.canActivateVehicle(currentActiveCount)) {
            return Result.failure(IllegalStateException("Alcanzaste el límite de 10 vehículos activos."))
        }

        val errors = VehicleValidation.validateFields(marca, modelo, anioText, alias, placa)
        if (errors.isNotEmpty()) {
            // All validation messages are joined with newlines into one IllegalArgumentException.
            // This separates input errors from the IllegalStateException used for configuration
            // and server failures.
            return Result.failure(IllegalArgumentException(errors.joinToString("\n")))
        }

        // toInt runs outside the try block, so it depends on validateFields having rejected any
        // anioText that is not an integer after trimming.
        val anio = anioText.trim().toInt()
        val dto = VehiculoInsertDto(
            perfilId = uid,
            marca = marca.trim(),
            modelo = modelo.trim(),
            anio = anio,
            anioAproximado = anioAproximado,
            categoria = categoria,
            origen = origen,
            alias = alias.trim().takeIf { it.isNotBlank() },
            placa = placa.trim().uppercase().takeIf { it.isNotBlank() },
        )
        return try {
            // Asking the insert to select with the same projection as fetchVehicles returns the
            // stored row, including server-filled columns. One DTO is sent, so first() takes that
            // single row; an empty result throws NoSuchElementException, which the catch reports
            // with the fallback message.
            val list = supabase.postgrest["vehiculos"].insert(listOf(dto)) { select(SupabaseProjections.VEHICULO) }.decodeList<VehiculoDto>()
            Result.success(list.first())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(
                IllegalStateException(
                    SafeHttpErrorMapper.toSafeMessage(e, "No se pudo registrar el vehículo."),
                ),
            )
        }
    }

    /**
     * Validates and normalizes exactly like createVehicle, but checks neither the session nor the
     * active-vehicle limit. It matches the row by id alone.
     */
    suspend fun updateVehicle(
        vehicleId: String,
        marca: String,
        modelo: String,
        anioText: String,
        anioAproximado: Boolean,
        categoria: String,
        origen: String,
        alias: String,
        placa: String,
    ): Result<VehiculoDto> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val errors = VehicleValidation.validateFields(marca, modelo, anioText, alias, placa)
        if (errors.isNotEmpty()) {
            return Result.failure(IllegalArgumentException(errors.joinToString("\n")))
        }
        val anio = anioText.trim().toInt()
        val payload = VehiculoUpdateDto(
            marca = marca.trim(),
            modelo = modelo.trim(),
            anio = anio,
            anioAproximado = anioAproximado,
            categoria = categoria,
            origen = origen,
            alias = alias.trim().takeIf { it.isNotBlank() },
            placa = placa.trim().uppercase().takeIf { it.isNotBlank() },
        )
        return try {
            val list = supabase.postgrest["vehiculos"].update(payload) {
                filter { eq("id", vehicleId) }
                select(SupabaseProjections.VEHICULO)
            }.decodeList<VehiculoDto>()
            // If no row comes back for vehicleId, first() throws and the catch turns that into the
            // update fallback message.
            Result.success(list.first())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo actualizar el vehículo.")))
        }
    }

    /**
     * Toggles only the archivado column.
     */
    suspend fun setArchived(
        vehicleId: String,
        archivado: Boolean,
        currentActiveCount: Int,
    ): Result<VehiculoDto> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))

        // Only un-archiving is limited: archivado = true always proceeds, while archivado = false
        // fails before any request if canActivateVehicle rejects currentActiveCount.
        if (!archivado && !VehicleValidation.canActivateVehicle(currentActiveCount)) {
            return Result.failure(IllegalStateException("No puedes desarchivar: ya tienes 10 vehículos activos."))
        }

        return try {
            val list = supabase.postgrest["vehiculos"].update(VehiculoArchiveDto(archivado)) {
                filter { eq("id", vehicleId) }
                select(SupabaseProjections.VEHICULO)
            }.decodeList<VehiculoDto>()
            Result.success(list.first())
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo actualizar el estado del vehículo.")))
        }
    }

    suspend fun emitirQrVehiculo(vehiculoId: String): Result<EmitirQrVehiculoResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            // The parameter object is serialized to a JsonObject because rpc takes its parameters
            // in that form.
            val params = json.encodeToJsonElement(
                EmitirQrVehiculoParams.serializer(),
                EmitirQrVehiculoParams(vehiculoId),
            ).jsonObject
            // data is the raw response text. A body that does not match EmitirQrVehiculoResponse
            // throws during decoding, and that error is caught and reported like a network
            // failure.
            val data = supabase.postgrest.rpc("emitir_qr_vehiculo", params).data
            Result.success(json.decodeFromString<EmitirQrVehiculoResponse>(data))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo emitir el QR del vehículo.")),
            )
        }
    }

    /**
     * Uses the same encode, rpc and decode sequence as emitirQrVehiculo, with the
     * revocar_qr_vehiculo function and its own parameter and response types.
     */
    suspend fun revocarQrVehiculo(vehiculoId: String): Result<RevocarQrVehiculoResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        return try {
            val params = json.encodeToJsonElement(
                RevocarQrVehiculoParams.serializer(),
                RevocarQrVehiculoParams(vehiculoId),
            ).jsonObject
            val data = supabase.postgrest.rpc("revocar_qr_vehiculo", params).data
            Result.success(json.decodeFromString<RevocarQrVehiculoResponse>(data))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo revocar el QR del vehículo.")),
            )
        }
    }

    suspend fun identificarVehiculo(texto: String): Result<IdentificarVehiculoResponseDto> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        val limpio = texto.trim()
        // Length is measured after trimming, so "  Toyota Corolla 2015  " counts as 20 characters
        // and passes. An empty or whitespace-only string, or one over 80 characters, fails without
        // any request.
        if (limpio.isEmpty() || limpio.length > 80) {
            return Result.failure(
                IllegalArgumentException("Escribe hasta 80 caracteres, por ejemplo: Toyota Corolla 2015."),
            )
        }
        return try {
            val response = edgeResponse {
                // Calls the triaje-experto edge function. The accion field selects the
                // identification behaviour, and only the trimmed text is sent.
                supabase.functions.invoke(
                    function = "triaje-experto",
                    body = buildJsonObject {
                        put("accion", "identificar_vehiculo")
                        put("texto", limpio)
                    },
                )
            }
            val raw = response.bodyAsText()
            // The body is read first so the
            // function's own error message can be shown, and the exception thrown below is caught
            // again by the catch block, which maps it with the longer fallback.
            if (!response.status.isSuccess()) {
                // Decoding the error body is best-effort: a body that is not a TriageEdgeError
                // gives null instead of throwing. The message then prefers mensaje, then error,
                // then the fixed text, so a body holding only an error field supplies that field's
                // text.
                val error = runCatching { json.decodeFromString<TriageEdgeError>(raw) }.getOrNull()
                throw IllegalStateException(
                    SafeHttpErrorMapper.toSafeMessage(
                        error?.mensaje ?: error?.error ?: "No pudimos completar los datos del vehículo.",
                        "No pudimos completar los datos del vehículo.",
                    ),
                )
            }
            // A successful status still throws if the body does not decode as
            // IdentificarVehiculoResponseDto, and that error ends in the catch with the "write
            // them by hand" fallback.
            Result.success(json.decodeFromString<IdentificarVehiculoResponseDto>(raw))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            Result.failure(
                IllegalStateException(
                    SafeHttpErrorMapper.toSafeMessage(
                        e,
                        "No pudimos completar los datos del vehículo. Puedes escribirlos a mano.",
                    ),
                ),
            )
        }
    }

    /**
     * Accepts either a bare token or a URL containing one, and relies on QrTokenParser to pull out
     * the token before asking the server whether the caller is authorized for that vehicle.
     */
    suspend fun resolverQrVehiculo(rawTokenOrUrl: String): Result<ResolverQrVehiculoResponse> {
        val supabase = client ?: return Result.failure(IllegalStateException("Supabase no configurado."))
        // A string with no readable token returns success with autorizado = false and makes no network
        // call, so callers treat it like an unknown code, not a failure.
        val token = QrTokenParser.extractToken(rawTokenOrUrl)
            ?: return Result.success(ResolverQrVehiculoResponse(autorizado = false, vehiculo = null))
        return try {
            // Only the extracted token goes to resolver_qr_vehiculo, not the original scanned
            // string.
            val params = json.encodeToJsonElement(
                ResolverQrVehiculoParams.serializer(),
                ResolverQrVehiculoParams(token),
            ).jsonObject
            val data = supabase.postgrest.rpc("resolver_qr_vehiculo", params).data
            Result.success(json.decodeFromString<ResolverQrVehiculoResponse>(data))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // Network and decode failures come back as Result.failure, unlike the unreadable-token
            // case above, so callers can tell a failed check apart from an unauthorized code.
            Result.failure(
                IllegalStateException(SafeHttpErrorMapper.toSafeMessage(e, "No se pudo verificar el código QR.")),
            )
        }
    }
}
