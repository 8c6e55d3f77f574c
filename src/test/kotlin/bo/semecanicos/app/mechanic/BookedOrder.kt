package bo.semecanicos.app.mechanic

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import bo.semecanicos.app.SemecanicosApp
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.core.security.SecureSessionManager
import bo.semecanicos.app.data.repository.GarageRepository
import bo.semecanicos.app.data.repository.OrderRepository
import bo.semecanicos.app.data.repository.TriageRepository
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** An order booked by the seeded client through the app's own repositories, on a client-side SupabaseClient. */
class BookedOrder private constructor(val ordenId: String, val numero: Long, val vehiculoId: String, val clientOrders: OrderRepository) {
    companion object {
        const val TALLER = "00000000-0000-4000-8000-0000000000a1"

        fun book(): BookedOrder = runBlocking {
            val app = RuntimeEnvironment.getApplication() as SemecanicosApp
            // The Room database is a process-wide singleton: drop what earlier tests left in it.
            kotlin.concurrent.thread { app.database.clearAllTables() }.join()
            // The client keeps its session apart from the app's (the mechanic's) stored one.
            val own = object : ContextWrapper(app) {
                override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
                    super.getSharedPreferences("client_$name", mode)
            }
            val client = SupabaseClientProvider.create(own, app.appConfig, SecureSessionManager(own))!!
            client.auth.signInWith(Email) { email = "cliente@correo.bo"; password = "cliente123" }
            val vehicle = GarageRepository(client)
                .createVehicle("Toyota", "Corolla", "2015", false, "sedan_compacto", "japones_coreano", "", "1234ABC", 0).getOrThrow()
            val triage = TriageRepository(client)
            val today = LocalDate.now(ZoneId.of("America/La_Paz"))
            // Today at noon, so the order is one of today's (cached) orders at any hour the tests run.
            val slot = "${today}T12:00:00-04:00"
            val booked = triage.agendar(TALLER, vehicle.id, "frenos", emptyMap(), "Chirría al frenar", slot, UUID.randomUUID().toString()).getOrThrow()
            BookedOrder(booked.ordenId!!, booked.numero!!, vehicle.id, OrderRepository(client))
        }
    }
}
