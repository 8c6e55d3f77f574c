/*
 * Acts as the process-wide container. onCreate fills in the config and the nullable Supabase
 * client, and everything else is built lazily from those two fields the first time it is read. The
 * repositories share one SecureSessionManager and one mechanic DAO, so the stored session and the
 * cached mechanic data each have a single owner. onCreate also schedules the periodic sync before
 * any screen exists.
 */
package bo.semecanicos.app

import android.app.Application
import androidx.work.Configuration
import bo.semecanicos.app.core.config.AppConfig
import bo.semecanicos.app.core.network.SupabaseClientProvider
import bo.semecanicos.app.core.security.InstallationIdProvider
import bo.semecanicos.app.core.security.SecureSessionManager
import bo.semecanicos.app.data.local.SemecanicosDatabase
import bo.semecanicos.app.data.repository.AuthRepository
import bo.semecanicos.app.data.repository.GarageRepository
import bo.semecanicos.app.data.repository.MechanicRepository
import bo.semecanicos.app.data.repository.OrderRepository
import bo.semecanicos.app.data.repository.TriageRepository
import bo.semecanicos.app.data.sync.SyncScheduler
import bo.semecanicos.app.push.PushRegistrationManager
import io.github.jan.supabase.SupabaseClient

/** Creates the app's settings, client, database and repositories once, for every screen and the sync worker. */
class SemecanicosApp : Application(), Configuration.Provider {

    /** WorkManager starts on first use with this configuration (the manifest declares no start-up initializer). */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    lateinit var appConfig: AppConfig
        private set
    /**
     * This is nullable. Each repository is given whatever value this holds when that repository is
     * first read, so reading one before onCreate would hand it null.
     */
    var supabaseClient: SupabaseClient? = null
        private set
    val database: SemecanicosDatabase by lazy { SemecanicosDatabase.getInstance(this) }
    val installationIdProvider by lazy { InstallationIdProvider(this) }
    val pushRegistrationManager by lazy { PushRegistrationManager(this, installationIdProvider) }
    private val sessionManager by lazy { SecureSessionManager(this) }
    /**
     * Built on first access, using the client that onCreate has already set.
     */
    val authRepository by lazy {
        AuthRepository(this, supabaseClient, sessionManager, database.mechanicLocalDao(), pushRegistrationManager)
    }
    val garageRepository by lazy { GarageRepository(supabaseClient) }
    val orderRepository by lazy { OrderRepository(supabaseClient) }
    val triageRepository by lazy { TriageRepository(supabaseClient) }
    val mechanicRepository by lazy {
        MechanicRepository(this, supabaseClient, sessionManager, appConfig, database.mechanicLocalDao())
    }

    override fun onCreate() {
        super.onCreate()
        // This must run first: the client below is created from appConfig, and mechanicRepository
        // reads it when first accessed.
        appConfig = AppConfig.load(this)
        supabaseClient = SupabaseClientProvider.create(this, appConfig, sessionManager)
        // Scheduled again on every process start.
        SyncScheduler.schedulePeriodic(this)
    }
}
