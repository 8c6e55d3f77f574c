/*
 * Supplies the concrete Room database behind SemecanicosDatabase. On a fresh file it creates the
 * three tables and their indexes, and on open it checks that the existing tables match the
 * expected columns and indexes. It wires invalidation tracking, clearing and the DAO to those same
 * three table names. createAllTables, onValidateSchema and dropAllTables must all describe the
 * same tables, so changing a column in one needs the same change in the others and in the
 * migration in SemecanicosDatabase.
 */
package bo.semecanicos.app.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import bo.semecanicos.app.data.local.dao.MechanicLocalDao
import bo.semecanicos.app.data.local.dao.MechanicLocalDao_Impl
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["CLASS_NAME_TOO_LONG", "RETURN_TYPE_MISMATCH_ON_OVERRIDE"])
public class SemecanicosDatabase_Impl : SemecanicosDatabase() {
  /**
   * Built on the first call to mechanicLocalDao and reused afterwards, so each database instance
   * hands out one DAO. Kotlin's default lazy is synchronized, so concurrent first calls still
   * create only one.
   */
  private val mechanicLocalDaoLazy: Lazy<MechanicLocalDao> = lazy {
    MechanicLocalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 2 must equal the version in the @Database annotation. The first hash string is the same
    // one createAllTables stores in room_master_table.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "6c70185bbd8fb575cb290b91242b012a", "75414bfa0ebb34b1dff968842383b6cf") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Builds the whole version 2 schema in one step rather than replaying migrations, and IF
        // NOT EXISTS keeps a repeated call from failing. Column types and nullability here must
        // agree with the expectations in onValidateSchema, or a freshly created file would fail
        // its own check.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fichas_dia` (`ordenId` TEXT NOT NULL, `tallerId` TEXT NOT NULL, `numero` INTEGER NOT NULL, `estado` TEXT NOT NULL, `version` INTEGER NOT NULL, `fechaCita` TEXT, `vehiculoResumen` TEXT NOT NULL, `sintomasJson` TEXT, `diagnosticoSeJson` TEXT, `diagnosticoFinal` TEXT, `ultimaSincronizacionEpochMs` INTEGER NOT NULL, PRIMARY KEY(`ordenId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fichas_dia_tallerId` ON `fichas_dia` (`tallerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_fichas_dia_fechaCita` ON `fichas_dia` (`fechaCita`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_sync_ops` (`operacionId` TEXT NOT NULL, `ordenId` TEXT NOT NULL, `tallerId` TEXT NOT NULL, `actorUid` TEXT NOT NULL, `tipo` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `versionBase` INTEGER NOT NULL, `syncStatus` TEXT NOT NULL, `lastError` TEXT, `conflictServerVersion` INTEGER, `createdAtEpochMs` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`operacionId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_sync_ops_ordenId` ON `pending_sync_ops` (`ordenId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_sync_ops_syncStatus` ON `pending_sync_ops` (`syncStatus`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_photos` (`id` TEXT NOT NULL, `ordenId` TEXT NOT NULL, `tallerId` TEXT NOT NULL, `actorUid` TEXT NOT NULL, `localPath` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `mime` TEXT NOT NULL, `finalidad` TEXT NOT NULL, `reservationId` TEXT, `objectPath` TEXT, `syncStatus` TEXT NOT NULL, `lastError` TEXT, `conflictServerVersion` INTEGER, `createdAtEpochMs` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_photos_ordenId` ON `pending_photos` (`ordenId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_photos_syncStatus` ON `pending_photos` (`syncStatus`)")
        // room_master_table keeps the identity hash. INSERT OR REPLACE under a fixed id means
        // recreating the schema overwrites the row instead of adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6c70185bbd8fb575cb290b91242b012a')")
      }

      // Drops only the three entity tables, so room_master_table and its hash row stay in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `fichas_dia`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_sync_ops`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_photos`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Prepares the invalidation tracker on this connection each time the database opens, so
        // change notifications for the three tables work from the first query onward.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes FTS sync triggers before any migration runs. None of the three entity tables
        // declared here is an FTS table.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the connection,
      // and compares them table by table. It returns at the first mismatch, so a failure reports
      // only the first differing table, in the order fichas_dia, pending_sync_ops, pending_photos.
      // A false result makes the open fail instead of running the DAO against a schema it does not
      // expect.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsFichasDia: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, NOT NULL flag, primary key position, default
        // value and origin. Position 1 marks the single key column and 0 marks the others. The map
        // is keyed by name, so insertion order does not affect the comparison.
        _columnsFichasDia.put("ordenId", TableInfo.Column("ordenId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("tallerId", TableInfo.Column("tallerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("numero", TableInfo.Column("numero", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("estado", TableInfo.Column("estado", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("fechaCita", TableInfo.Column("fechaCita", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("vehiculoResumen", TableInfo.Column("vehiculoResumen", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("sintomasJson", TableInfo.Column("sintomasJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("diagnosticoSeJson", TableInfo.Column("diagnosticoSeJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("diagnosticoFinal", TableInfo.Column("diagnosticoFinal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFichasDia.put("ultimaSincronizacionEpochMs", TableInfo.Column("ultimaSincronizacionEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty because no table declares foreign keys. A foreign key added to an entity must
        // appear here and in its CREATE statement.
        val _foreignKeysFichasDia: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFichasDia: MutableSet<TableInfo.Index> = mutableSetOf()
        // Both indexes are non-unique and ascending, matching the CREATE INDEX statements in
        // createAllTables.
        _indicesFichasDia.add(TableInfo.Index("index_fichas_dia_tallerId", false, listOf("tallerId"), listOf("ASC")))
        _indicesFichasDia.add(TableInfo.Index("index_fichas_dia_fechaCita", false, listOf("fechaCita"), listOf("ASC")))
        val _infoFichasDia: TableInfo = TableInfo("fichas_dia", _columnsFichasDia, _foreignKeysFichasDia, _indicesFichasDia)
        // read queries the live table's columns, foreign keys and indexes through this connection,
        // which supplies the Found half of the error message.
        val _existingFichasDia: TableInfo = read(connection, "fichas_dia")
        if (!_infoFichasDia.equals(_existingFichasDia)) {
          // The message names the table and its entity class, then prints the expected and found
          // TableInfo one after the other so the differing column or index can be spotted.
          return ValidationResult(false, """
              |fichas_dia(bo.semecanicos.app.data.local.entity.DailyOrderEntity).
              | Expected:
              |""".trimMargin() + _infoFichasDia + """
              |
              | Found:
              |""".trimMargin() + _existingFichasDia)
        }
        // Same check for the sync queue. conflictServerVersion is expected as a nullable INTEGER,
        // which is the shape MIGRATION_1_2 gives it when it adds the column to pending_sync_ops.
        val _columnsPendingSyncOps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingSyncOps.put("operacionId", TableInfo.Column("operacionId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("ordenId", TableInfo.Column("ordenId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("tallerId", TableInfo.Column("tallerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("actorUid", TableInfo.Column("actorUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("tipo", TableInfo.Column("tipo", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("versionBase", TableInfo.Column("versionBase", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("conflictServerVersion", TableInfo.Column("conflictServerVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingSyncOps.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingSyncOps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingSyncOps: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingSyncOps.add(TableInfo.Index("index_pending_sync_ops_ordenId", false, listOf("ordenId"), listOf("ASC")))
        _indicesPendingSyncOps.add(TableInfo.Index("index_pending_sync_ops_syncStatus", false, listOf("syncStatus"), listOf("ASC")))
        val _infoPendingSyncOps: TableInfo = TableInfo("pending_sync_ops", _columnsPendingSyncOps, _foreignKeysPendingSyncOps, _indicesPendingSyncOps)
        val _existingPendingSyncOps: TableInfo = read(connection, "pending_sync_ops")
        if (!_infoPendingSyncOps.equals(_existingPendingSyncOps)) {
          return ValidationResult(false, """
              |pending_sync_ops(bo.semecanicos.app.data.local.entity.PendingSyncOpEntity).
              | Expected:
              |""".trimMargin() + _infoPendingSyncOps + """
              |
              | Found:
              |""".trimMargin() + _existingPendingSyncOps)
        }
        // Same check for the photo queue. mime, finalidad and attempts must be NOT NULL, while
        // reservationId and objectPath must be nullable, matching how MIGRATION_1_2 adds these
        // columns on upgrade.
        val _columnsPendingPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingPhotos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("ordenId", TableInfo.Column("ordenId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("tallerId", TableInfo.Column("tallerId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("actorUid", TableInfo.Column("actorUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("localPath", TableInfo.Column("localPath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("finalidad", TableInfo.Column("finalidad", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("reservationId", TableInfo.Column("reservationId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("objectPath", TableInfo.Column("objectPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("syncStatus", TableInfo.Column("syncStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("conflictServerVersion", TableInfo.Column("conflictServerVersion", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingPhotos.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingPhotos.add(TableInfo.Index("index_pending_photos_ordenId", false, listOf("ordenId"), listOf("ASC")))
        _indicesPendingPhotos.add(TableInfo.Index("index_pending_photos_syncStatus", false, listOf("syncStatus"), listOf("ASC")))
        val _infoPendingPhotos: TableInfo = TableInfo("pending_photos", _columnsPendingPhotos, _foreignKeysPendingPhotos, _indicesPendingPhotos)
        val _existingPendingPhotos: TableInfo = read(connection, "pending_photos")
        if (!_infoPendingPhotos.equals(_existingPendingPhotos)) {
          return ValidationResult(false, """
              |pending_photos(bo.semecanicos.app.data.local.entity.PendingPhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPendingPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPendingPhotos)
        }
        // Reached only when all three tables matched their expected shape.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The shadow table and view maps are empty because the schema has no FTS tables or views. The
   * listed names are the tables whose writes cause invalidation, so a new entity table must be
   * added here too.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "fichas_dia", "pending_sync_ops", "pending_photos")
  }

  public override fun clearAllTables() {
    // false states that the schema has no foreign keys, matching the empty foreign key sets in
    // onValidateSchema. The same three table names are emptied.
    super.performClear(false, "fichas_dia", "pending_sync_ops", "pending_photos")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Maps the DAO interface to the converter classes its implementation reports needing.
    _typeConvertersMap.put(MechanicLocalDao::class, MechanicLocalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because no auto-migration specs are declared.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist, so upgrades from version 1 rely on MIGRATION_1_2, which getInstance
   * registers.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built DAO on every call.
   */
  public override fun mechanicLocalDao(): MechanicLocalDao = mechanicLocalDaoLazy.value
}
