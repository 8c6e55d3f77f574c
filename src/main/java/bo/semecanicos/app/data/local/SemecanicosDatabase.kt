/*
 * Declares the app's Room database over three tables at schema version 2 and exposes one DAO. It
 * hands out a single shared instance that is built with the 1 to 2 migration registered, so
 * callers go through getInstance instead of building their own.
 */
package bo.semecanicos.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import bo.semecanicos.app.data.local.dao.MechanicLocalDao
import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity

@Database(
    entities = [
        DailyOrderEntity::class,
        PendingSyncOpEntity::class,
        PendingPhotoEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class SemecanicosDatabase : RoomDatabase() {

    abstract fun mechanicLocalDao(): MechanicLocalDao

    companion object {
        /**
         * Volatile, so a value stored inside the lock is seen by threads that read it on the
         * unlocked fast path of getInstance.
         */
        @Volatile
        private var instance: SemecanicosDatabase? = null

        /**
         * The NOT NULL columns carry a DEFAULT because SQLite refuses to add a NOT NULL column
         * without one. Existing photo rows get 'image/jpeg', 'REVISION' and 0, and the nullable
         * columns read as null.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE pending_sync_ops ADD COLUMN conflictServerVersion INTEGER")
                db.execSQL(
                    "ALTER TABLE pending_photos ADD COLUMN mime TEXT NOT NULL DEFAULT 'image/jpeg'",
                )
                db.execSQL(
                    "ALTER TABLE pending_photos ADD COLUMN finalidad TEXT NOT NULL DEFAULT 'REVISION'",
                )
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN reservationId TEXT")
                db.execSQL("ALTER TABLE pending_photos ADD COLUMN objectPath TEXT")
                db.execSQL(
                    "ALTER TABLE pending_photos ADD COLUMN attempts INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        /**
         * Checks again inside the lock so that two threads which both saw null build only one
         * database. The application context keeps the instance from holding on to an Activity.
         */
        fun getInstance(context: Context): SemecanicosDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                SemecanicosDatabase::class.java,
                "semecanicos_local.db",
            ).addMigrations(MIGRATION_1_2).build().also { instance = it }
        }
    }

}
