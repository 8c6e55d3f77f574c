/*
 * Persists three kinds of rows in SQLite through Room: fichas_dia keyed by tallerId,
 * pending_sync_ops holding queued operations, and pending_photos holding queued photo files.
 * Inserts go through three adapters built once in init, which bind entity fields to positional
 * placeholders. Other writes run one UPDATE or DELETE, each in a write transaction. Reads either
 * run once through performSuspending or return Flows from createFlow, which re-run the query
 * whenever the named table is written. Rows are mapped back to entities by column name. Retry
 * lists come back oldest first, observed lists newest first, and every status update adds one to
 * attempts.
 */
package bo.semecanicos.app.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import bo.semecanicos.app.data.local.entity.DailyOrderEntity
import bo.semecanicos.app.data.local.entity.PendingPhotoEntity
import bo.semecanicos.app.data.local.entity.PendingSyncOpEntity

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements MechanicLocalDao on one RoomDatabase. Each query method prepares its own statement
 * and closes it before returning, either in a finally block or through use, so no statement
 * outlives a call.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class MechanicLocalDao_Impl(
  __db: RoomDatabase,
) : MechanicLocalDao {
  /**
   * Supplies connections and transactions to every method. Its table-invalidation tracking decides
   * when the Flows below re-run their queries.
   */
  private val __db: RoomDatabase

  /**
   * Writes fichas_dia rows with replace-on-conflict. Built in init and used by upsertDailyOrders.
   */
  private val __insertAdapterOfDailyOrderEntity: EntityInsertAdapter<DailyOrderEntity>

  /**
   * Writes pending_sync_ops rows with ignore-on-conflict. Used only by insertOpIdempotent.
   */
  private val __insertAdapterOfPendingSyncOpEntity: EntityInsertAdapter<PendingSyncOpEntity>

  /**
   * Writes pending_photos rows with ignore-on-conflict. Used only by insertPhotoIdempotent.
   */
  private val __insertAdapterOfPendingPhotoEntity: EntityInsertAdapter<PendingPhotoEntity>
  init {
    this.__db = __db
    // With INSERT OR REPLACE, a row that collides on a unique or primary key is removed and
    // written again with the new values. Upserting the same order twice therefore leaves one row
    // holding the latest fields instead of failing.
    this.__insertAdapterOfDailyOrderEntity = object : EntityInsertAdapter<DailyOrderEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `fichas_dia` (`ordenId`,`tallerId`,`numero`,`estado`,`version`,`fechaCita`,`vehiculoResumen`,`sintomasJson`,`diagnosticoSeJson`,`diagnosticoFinal`,`ultimaSincronizacionEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder numbers are 1-based and must follow the column list in createQuery exactly.
      // Nullable fields take bindNull, so SQL NULL is stored rather than some text value. Example:
      // an entity with version = 3 and fechaCita = null binds 3L at position 5 and NULL at
      // position 6.
      protected override fun bind(statement: SQLiteStatement, entity: DailyOrderEntity) {
        statement.bindText(1, entity.ordenId)
        statement.bindText(2, entity.tallerId)
        statement.bindLong(3, entity.numero)
        statement.bindText(4, entity.estado)
        // The Int version is widened to Long, because integers are bound as 64-bit values. The
        // read path narrows it back with toInt.
        statement.bindLong(5, entity.version.toLong())
        val _tmpFechaCita: String? = entity.fechaCita
        if (_tmpFechaCita == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpFechaCita)
        }
        statement.bindText(7, entity.vehiculoResumen)
        val _tmpSintomasJson: String? = entity.sintomasJson
        if (_tmpSintomasJson == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSintomasJson)
        }
        val _tmpDiagnosticoSeJson: String? = entity.diagnosticoSeJson
        if (_tmpDiagnosticoSeJson == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDiagnosticoSeJson)
        }
        val _tmpDiagnosticoFinal: String? = entity.diagnosticoFinal
        if (_tmpDiagnosticoFinal == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpDiagnosticoFinal)
        }
        // ultimaSincronizacionEpochMs is a non-null Long. observeLastSyncEpoch later takes its MAX
        // per taller.
        statement.bindLong(11, entity.ultimaSincronizacionEpochMs)
      }
    }
    // INSERT OR IGNORE leaves an existing conflicting row as it is. Re-inserting the same
    // operation therefore keeps its current syncStatus, attempts and lastError instead of
    // resetting them to the values in op.
    this.__insertAdapterOfPendingSyncOpEntity = object : EntityInsertAdapter<PendingSyncOpEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `pending_sync_ops` (`operacionId`,`ordenId`,`tallerId`,`actorUid`,`tipo`,`payloadJson`,`versionBase`,`syncStatus`,`lastError`,`conflictServerVersion`,`createdAtEpochMs`,`attempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // Twelve placeholders are bound in column order. Only lastError (9) and
      // conflictServerVersion (10) can be bound as NULL.
      protected override fun bind(statement: SQLiteStatement, entity: PendingSyncOpEntity) {
        statement.bindText(1, entity.operacionId)
        statement.bindText(2, entity.ordenId)
        statement.bindText(3, entity.tallerId)
        statement.bindText(4, entity.actorUid)
        statement.bindText(5, entity.tipo)
        statement.bindText(6, entity.payloadJson)
        statement.bindLong(7, entity.versionBase.toLong())
        statement.bindText(8, entity.syncStatus)
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpLastError)
        }
        val _tmpConflictServerVersion: Int? = entity.conflictServerVersion
        if (_tmpConflictServerVersion == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpConflictServerVersion.toLong())
        }
        statement.bindLong(11, entity.createdAtEpochMs)
        // attempts is bound as given. After insertion it changes only through updateOpStatus,
        // which increments it inside SQL.
        statement.bindLong(12, entity.attempts.toLong())
      }
    }
    // Same ignore-on-conflict rule as the operation adapter. A repeated photo insert leaves the
    // stored row unchanged, including any reservationId and objectPath already saved.
    this.__insertAdapterOfPendingPhotoEntity = object : EntityInsertAdapter<PendingPhotoEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `pending_photos` (`id`,`ordenId`,`tallerId`,`actorUid`,`localPath`,`sizeBytes`,`sha256`,`mime`,`finalidad`,`reservationId`,`objectPath`,`syncStatus`,`lastError`,`conflictServerVersion`,`createdAtEpochMs`,`attempts`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Sixteen placeholders are bound in column order. reservationId, objectPath, lastError and
      // conflictServerVersion are the nullable ones. The first two can be filled in later by
      // updatePhotoReservation.
      protected override fun bind(statement: SQLiteStatement, entity: PendingPhotoEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ordenId)
        statement.bindText(3, entity.tallerId)
        statement.bindText(4, entity.actorUid)
        statement.bindText(5, entity.localPath)
        // sizeBytes is bound as a full Long, so large files need no narrowing.
        statement.bindLong(6, entity.sizeBytes)
        statement.bindText(7, entity.sha256)
        statement.bindText(8, entity.mime)
        statement.bindText(9, entity.finalidad)
        val _tmpReservationId: String? = entity.reservationId
        if (_tmpReservationId == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpReservationId)
        }
        val _tmpObjectPath: String? = entity.objectPath
        if (_tmpObjectPath == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpObjectPath)
        }
        statement.bindText(12, entity.syncStatus)
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpLastError)
        }
        val _tmpConflictServerVersion: Int? = entity.conflictServerVersion
        if (_tmpConflictServerVersion == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpConflictServerVersion.toLong())
        }
        statement.bindLong(15, entity.createdAtEpochMs)
        statement.bindLong(16, entity.attempts.toLong())
      }
    }
  }

  /**
   * Flags (false, true) mean "not read-only, run in a transaction". All items in the list are
   * therefore written together, and if one insert throws, none of them stay. fichas_dia observers
   * are notified once the transaction commits.
   */
  public override suspend fun upsertDailyOrders(items: List<DailyOrderEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDailyOrderEntity.insert(_connection, items)
  }

  /**
   * Returns the rowid of the new row. When OR IGNORE skips the insert because a conflicting row
   * already exists, Room reports -1. That lets a caller tell a fresh enqueue from a repeated one.
   */
  public override suspend fun insertOpIdempotent(op: PendingSyncOpEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingSyncOpEntity.insertAndReturnId(_connection, op)
    _result
  }

  /**
   * Same contract for photos: the new rowid on first insert, or -1 when a conflicting row is
   * already stored and the insert is ignored.
   */
  public override suspend fun insertPhotoIdempotent(photo: PendingPhotoEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPendingPhotoEntity.insertAndReturnId(_connection, photo)
    _result
  }

  /**
   * Runs the interface's own body for this method inside one transaction. Every read and write
   * that body performs then commits together, or rolls back together if it throws, so no
   * half-applied state is left between the two operation ids.
   */
  public override suspend fun requeueWithNewOperationId(
    oldOperacionId: String,
    newOperacionId: String,
    newVersionBase: Int,
  ): Unit = performInTransactionSuspending(__db) {
    super@MechanicLocalDao_Impl.requeueWithNewOperationId(oldOperacionId, newOperacionId,
        newVersionBase)
  }

  /**
   * Wraps the interface's own body in one transaction. Whatever it deletes is removed together,
   * and an exception leaves all tables as they were.
   */
  public override suspend fun clearAllLocalData(): Unit = performInTransactionSuspending(__db) {
    super@MechanicLocalDao_Impl.clearAllLocalData()
  }

  /**
   * Emits the taller's orders, then emits a new list each time fichas_dia is written. fechaCita
   * ASC puts rows with NULL fechaCita first, because SQLite sorts NULL lowest and compares the
   * text values lexically. Rows sharing a fechaCita show the highest numero first. Example:
   * ('A',3), ('A',9), (null,5) come out as (null,5), ('A',9), ('A',3).
   */
  public override fun observeDailyOrders(tallerId: String): Flow<List<DailyOrderEntity>> {
    val _sql: String = "SELECT * FROM fichas_dia WHERE tallerId = ? ORDER BY fechaCita ASC, numero DESC"
    // The false argument means the query does not open a transaction. The table array lists what
    // Room watches to decide when to run the lambda again.
    return createFlow(__db, false, arrayOf("fichas_dia")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind positions start at 1. This query has a single placeholder, for tallerId.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tallerId)
        // Columns are looked up by name, not position, so SELECT * is mapped correctly whatever
        // order the table's columns have. A missing column throws instead of silently filling the
        // wrong field.
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfNumero: Int = getColumnIndexOrThrow(_stmt, "numero")
        val _columnIndexOfEstado: Int = getColumnIndexOrThrow(_stmt, "estado")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfFechaCita: Int = getColumnIndexOrThrow(_stmt, "fechaCita")
        val _columnIndexOfVehiculoResumen: Int = getColumnIndexOrThrow(_stmt, "vehiculoResumen")
        val _columnIndexOfSintomasJson: Int = getColumnIndexOrThrow(_stmt, "sintomasJson")
        val _columnIndexOfDiagnosticoSeJson: Int = getColumnIndexOrThrow(_stmt, "diagnosticoSeJson")
        val _columnIndexOfDiagnosticoFinal: Int = getColumnIndexOrThrow(_stmt, "diagnosticoFinal")
        val _columnIndexOfUltimaSincronizacionEpochMs: Int = getColumnIndexOrThrow(_stmt, "ultimaSincronizacionEpochMs")
        // A tallerId with no rows produces an empty list, never null.
        val _result: MutableList<DailyOrderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DailyOrderEntity
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpNumero: Long
          _tmpNumero = _stmt.getLong(_columnIndexOfNumero)
          val _tmpEstado: String
          _tmpEstado = _stmt.getText(_columnIndexOfEstado)
          val _tmpVersion: Int
          // Stored as a 64-bit integer and narrowed back to the entity's Int.
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          val _tmpFechaCita: String?
          if (_stmt.isNull(_columnIndexOfFechaCita)) {
            _tmpFechaCita = null
          } else {
            _tmpFechaCita = _stmt.getText(_columnIndexOfFechaCita)
          }
          val _tmpVehiculoResumen: String
          _tmpVehiculoResumen = _stmt.getText(_columnIndexOfVehiculoResumen)
          val _tmpSintomasJson: String?
          if (_stmt.isNull(_columnIndexOfSintomasJson)) {
            _tmpSintomasJson = null
          } else {
            _tmpSintomasJson = _stmt.getText(_columnIndexOfSintomasJson)
          }
          val _tmpDiagnosticoSeJson: String?
          if (_stmt.isNull(_columnIndexOfDiagnosticoSeJson)) {
            _tmpDiagnosticoSeJson = null
          } else {
            _tmpDiagnosticoSeJson = _stmt.getText(_columnIndexOfDiagnosticoSeJson)
          }
          val _tmpDiagnosticoFinal: String?
          if (_stmt.isNull(_columnIndexOfDiagnosticoFinal)) {
            _tmpDiagnosticoFinal = null
          } else {
            _tmpDiagnosticoFinal = _stmt.getText(_columnIndexOfDiagnosticoFinal)
          }
          val _tmpUltimaSincronizacionEpochMs: Long
          _tmpUltimaSincronizacionEpochMs = _stmt.getLong(_columnIndexOfUltimaSincronizacionEpochMs)
          // Constructor arguments are positional. They must keep DailyOrderEntity's parameter
          // order, the same order used by the insert column list.
          _item =
              DailyOrderEntity(_tmpOrdenId,_tmpTallerId,_tmpNumero,_tmpEstado,_tmpVersion,_tmpFechaCita,_tmpVehiculoResumen,_tmpSintomasJson,_tmpDiagnosticoSeJson,_tmpDiagnosticoFinal,_tmpUltimaSincronizacionEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read or the entity constructor
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the largest ultimaSincronizacionEpochMs among the taller's orders, and re-emits whenever
   * fichas_dia is written, including by other talleres' writes.
   */
  public override fun observeLastSyncEpoch(tallerId: String): Flow<Long?> {
    val _sql: String = "SELECT MAX(ultimaSincronizacionEpochMs) FROM fichas_dia WHERE tallerId = ?"
    return createFlow(__db, false, arrayOf("fichas_dia")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tallerId)
        val _result: Long?
        if (_stmt.step()) {
          val _tmp: Long?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every queued operation across all talleres, newest createdAtEpochMs first. The list is
   * re-emitted whenever pending_sync_ops is written, so status updates also refresh it.
   */
  public override fun observeAllPendingOps(): Flow<List<PendingSyncOpEntity>> {
    val _sql: String = "SELECT * FROM pending_sync_ops ORDER BY createdAtEpochMs DESC"
    return createFlow(__db, false, arrayOf("pending_sync_ops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOperacionId: Int = getColumnIndexOrThrow(_stmt, "operacionId")
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfActorUid: Int = getColumnIndexOrThrow(_stmt, "actorUid")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfVersionBase: Int = getColumnIndexOrThrow(_stmt, "versionBase")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConflictServerVersion: Int = getColumnIndexOrThrow(_stmt, "conflictServerVersion")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<PendingSyncOpEntity> = mutableListOf()
        // Each step() advances one row. The loop ends when no rows remain, so an empty table gives
        // an empty list.
        while (_stmt.step()) {
          val _item: PendingSyncOpEntity
          val _tmpOperacionId: String
          _tmpOperacionId = _stmt.getText(_columnIndexOfOperacionId)
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpActorUid: String
          _tmpActorUid = _stmt.getText(_columnIndexOfActorUid)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpVersionBase: Int
          // versionBase is narrowed from the stored Long back to Int.
          _tmpVersionBase = _stmt.getLong(_columnIndexOfVersionBase).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          // conflictServerVersion stays null unless a value was inserted or set by updateOpStatus.
          val _tmpConflictServerVersion: Int?
          if (_stmt.isNull(_columnIndexOfConflictServerVersion)) {
            _tmpConflictServerVersion = null
          } else {
            _tmpConflictServerVersion = _stmt.getLong(_columnIndexOfConflictServerVersion).toInt()
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAttempts: Int
          // attempts is narrowed from the stored Long back to Int.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              PendingSyncOpEntity(_tmpOperacionId,_tmpOrdenId,_tmpTallerId,_tmpActorUid,_tmpTipo,_tmpPayloadJson,_tmpVersionBase,_tmpSyncStatus,_tmpLastError,_tmpConflictServerVersion,_tmpCreatedAtEpochMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same row mapping as observeAllPendingOps, filtered to one ordenId. An order with no queued
   * operations emits an empty list.
   */
  public override fun observeOpsForOrder(ordenId: String): Flow<List<PendingSyncOpEntity>> {
    val _sql: String = "SELECT * FROM pending_sync_ops WHERE ordenId = ? ORDER BY createdAtEpochMs DESC"
    return createFlow(__db, false, arrayOf("pending_sync_ops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ordenId)
        val _columnIndexOfOperacionId: Int = getColumnIndexOrThrow(_stmt, "operacionId")
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfActorUid: Int = getColumnIndexOrThrow(_stmt, "actorUid")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfVersionBase: Int = getColumnIndexOrThrow(_stmt, "versionBase")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConflictServerVersion: Int = getColumnIndexOrThrow(_stmt, "conflictServerVersion")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<PendingSyncOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingSyncOpEntity
          val _tmpOperacionId: String
          _tmpOperacionId = _stmt.getText(_columnIndexOfOperacionId)
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpActorUid: String
          _tmpActorUid = _stmt.getText(_columnIndexOfActorUid)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpVersionBase: Int
          _tmpVersionBase = _stmt.getLong(_columnIndexOfVersionBase).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConflictServerVersion: Int?
          if (_stmt.isNull(_columnIndexOfConflictServerVersion)) {
            _tmpConflictServerVersion = null
          } else {
            _tmpConflictServerVersion = _stmt.getLong(_columnIndexOfConflictServerVersion).toInt()
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              PendingSyncOpEntity(_tmpOperacionId,_tmpOrdenId,_tmpTallerId,_tmpActorUid,_tmpTipo,_tmpPayloadJson,_tmpVersionBase,_tmpSyncStatus,_tmpLastError,_tmpConflictServerVersion,_tmpCreatedAtEpochMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts operations whose status is anything other than 'SINCRONIZADO', including statuses
   * outside ('PENDIENTE', 'ERROR') that getRetryableOps skips. Example: rows PENDIENTE, ERROR and
   * SINCRONIZADO give 2. The count re-emits on every pending_sync_ops write.
   */
  public override fun observeUnsyncedOpsCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_sync_ops WHERE syncStatus != 'SINCRONIZADO'"
    return createFlow(__db, false, arrayOf("pending_sync_ops")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, so the 0 fallback only covers a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeUnsyncedOpsCount. Flags (true, false) mean "read-only, no
   * transaction", and the same status rule applies.
   */
  public override suspend fun countUnsyncedOps(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_sync_ops WHERE syncStatus != 'SINCRONIZADO'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only 'PENDIENTE' and 'ERROR' operations, oldest createdAtEpochMs first, so a caller
   * working through the list in order handles older operations first. Example: ERROR at 100,
   * PENDIENTE at 50 and SINCRONIZADO at 10 give [50, 100].
   */
  public override suspend fun getRetryableOps(): List<PendingSyncOpEntity> {
    val _sql: String = "SELECT * FROM pending_sync_ops WHERE syncStatus IN ('PENDIENTE', 'ERROR') ORDER BY createdAtEpochMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfOperacionId: Int = getColumnIndexOrThrow(_stmt, "operacionId")
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfActorUid: Int = getColumnIndexOrThrow(_stmt, "actorUid")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfVersionBase: Int = getColumnIndexOrThrow(_stmt, "versionBase")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConflictServerVersion: Int = getColumnIndexOrThrow(_stmt, "conflictServerVersion")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        // The whole result is built in memory before returning, so a long queue is loaded in full.
        val _result: MutableList<PendingSyncOpEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingSyncOpEntity
          val _tmpOperacionId: String
          _tmpOperacionId = _stmt.getText(_columnIndexOfOperacionId)
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpActorUid: String
          _tmpActorUid = _stmt.getText(_columnIndexOfActorUid)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpVersionBase: Int
          _tmpVersionBase = _stmt.getLong(_columnIndexOfVersionBase).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConflictServerVersion: Int?
          if (_stmt.isNull(_columnIndexOfConflictServerVersion)) {
            _tmpConflictServerVersion = null
          } else {
            _tmpConflictServerVersion = _stmt.getLong(_columnIndexOfConflictServerVersion).toInt()
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              PendingSyncOpEntity(_tmpOperacionId,_tmpOrdenId,_tmpTallerId,_tmpActorUid,_tmpTipo,_tmpPayloadJson,_tmpVersionBase,_tmpSyncStatus,_tmpLastError,_tmpConflictServerVersion,_tmpCreatedAtEpochMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one operation by operacionId. LIMIT 1 stops at the first match.
   */
  public override suspend fun getOpById(operacionId: String): PendingSyncOpEntity? {
    val _sql: String = "SELECT * FROM pending_sync_ops WHERE operacionId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, operacionId)
        val _columnIndexOfOperacionId: Int = getColumnIndexOrThrow(_stmt, "operacionId")
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfActorUid: Int = getColumnIndexOrThrow(_stmt, "actorUid")
        val _columnIndexOfTipo: Int = getColumnIndexOrThrow(_stmt, "tipo")
        val _columnIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
        val _columnIndexOfVersionBase: Int = getColumnIndexOrThrow(_stmt, "versionBase")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConflictServerVersion: Int = getColumnIndexOrThrow(_stmt, "conflictServerVersion")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: PendingSyncOpEntity?
        if (_stmt.step()) {
          val _tmpOperacionId: String
          _tmpOperacionId = _stmt.getText(_columnIndexOfOperacionId)
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpActorUid: String
          _tmpActorUid = _stmt.getText(_columnIndexOfActorUid)
          val _tmpTipo: String
          _tmpTipo = _stmt.getText(_columnIndexOfTipo)
          val _tmpPayloadJson: String
          _tmpPayloadJson = _stmt.getText(_columnIndexOfPayloadJson)
          val _tmpVersionBase: Int
          _tmpVersionBase = _stmt.getLong(_columnIndexOfVersionBase).toInt()
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConflictServerVersion: Int?
          if (_stmt.isNull(_columnIndexOfConflictServerVersion)) {
            _tmpConflictServerVersion = null
          } else {
            _tmpConflictServerVersion = _stmt.getLong(_columnIndexOfConflictServerVersion).toInt()
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _result =
              PendingSyncOpEntity(_tmpOperacionId,_tmpOrdenId,_tmpTallerId,_tmpActorUid,_tmpTipo,_tmpPayloadJson,_tmpVersionBase,_tmpSyncStatus,_tmpLastError,_tmpConflictServerVersion,_tmpCreatedAtEpochMs,_tmpAttempts)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Photos of one ordenId, newest first. The list is re-emitted whenever pending_photos is
   * written, and is empty when the order has none.
   */
  public override fun observePhotosForOrder(ordenId: String): Flow<List<PendingPhotoEntity>> {
    val _sql: String = "SELECT * FROM pending_photos WHERE ordenId = ? ORDER BY createdAtEpochMs DESC"
    return createFlow(__db, false, arrayOf("pending_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ordenId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfActorUid: Int = getColumnIndexOrThrow(_stmt, "actorUid")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfFinalidad: Int = getColumnIndexOrThrow(_stmt, "finalidad")
        val _columnIndexOfReservationId: Int = getColumnIndexOrThrow(_stmt, "reservationId")
        val _columnIndexOfObjectPath: Int = getColumnIndexOrThrow(_stmt, "objectPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConflictServerVersion: Int = getColumnIndexOrThrow(_stmt, "conflictServerVersion")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<PendingPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpActorUid: String
          _tmpActorUid = _stmt.getText(_columnIndexOfActorUid)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          // sizeBytes is read as a full Long, with no narrowing, unlike version-style fields.
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpFinalidad: String
          _tmpFinalidad = _stmt.getText(_columnIndexOfFinalidad)
          // reservationId and objectPath are null until a non-null value is inserted or stored by
          // updatePhotoReservation.
          val _tmpReservationId: String?
          if (_stmt.isNull(_columnIndexOfReservationId)) {
            _tmpReservationId = null
          } else {
            _tmpReservationId = _stmt.getText(_columnIndexOfReservationId)
          }
          val _tmpObjectPath: String?
          if (_stmt.isNull(_columnIndexOfObjectPath)) {
            _tmpObjectPath = null
          } else {
            _tmpObjectPath = _stmt.getText(_columnIndexOfObjectPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConflictServerVersion: Int?
          if (_stmt.isNull(_columnIndexOfConflictServerVersion)) {
            _tmpConflictServerVersion = null
          } else {
            _tmpConflictServerVersion = _stmt.getLong(_columnIndexOfConflictServerVersion).toInt()
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              PendingPhotoEntity(_tmpId,_tmpOrdenId,_tmpTallerId,_tmpActorUid,_tmpLocalPath,_tmpSizeBytes,_tmpSha256,_tmpMime,_tmpFinalidad,_tmpReservationId,_tmpObjectPath,_tmpSyncStatus,_tmpLastError,_tmpConflictServerVersion,_tmpCreatedAtEpochMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts photos in any status other than 'SINCRONIZADO', with the same single-row COUNT rule as
   * observeUnsyncedOpsCount.
   */
  public override fun observeUnsyncedPhotosCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM pending_photos WHERE syncStatus != 'SINCRONIZADO'"
    return createFlow(__db, false, arrayOf("pending_photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same photo count, read-only and outside a transaction.
   */
  public override suspend fun countUnsyncedPhotos(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_photos WHERE syncStatus != 'SINCRONIZADO'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only photos in 'PENDIENTE' or 'ERROR', oldest createdAtEpochMs first, following the
   * same ordering rule as getRetryableOps.
   */
  public override suspend fun getRetryablePhotos(): List<PendingPhotoEntity> {
    val _sql: String = "SELECT * FROM pending_photos WHERE syncStatus IN ('PENDIENTE', 'ERROR') ORDER BY createdAtEpochMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOrdenId: Int = getColumnIndexOrThrow(_stmt, "ordenId")
        val _columnIndexOfTallerId: Int = getColumnIndexOrThrow(_stmt, "tallerId")
        val _columnIndexOfActorUid: Int = getColumnIndexOrThrow(_stmt, "actorUid")
        val _columnIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfMime: Int = getColumnIndexOrThrow(_stmt, "mime")
        val _columnIndexOfFinalidad: Int = getColumnIndexOrThrow(_stmt, "finalidad")
        val _columnIndexOfReservationId: Int = getColumnIndexOrThrow(_stmt, "reservationId")
        val _columnIndexOfObjectPath: Int = getColumnIndexOrThrow(_stmt, "objectPath")
        val _columnIndexOfSyncStatus: Int = getColumnIndexOrThrow(_stmt, "syncStatus")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfConflictServerVersion: Int = getColumnIndexOrThrow(_stmt, "conflictServerVersion")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _result: MutableList<PendingPhotoEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingPhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOrdenId: String
          _tmpOrdenId = _stmt.getText(_columnIndexOfOrdenId)
          val _tmpTallerId: String
          _tmpTallerId = _stmt.getText(_columnIndexOfTallerId)
          val _tmpActorUid: String
          _tmpActorUid = _stmt.getText(_columnIndexOfActorUid)
          val _tmpLocalPath: String
          _tmpLocalPath = _stmt.getText(_columnIndexOfLocalPath)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpMime: String
          _tmpMime = _stmt.getText(_columnIndexOfMime)
          val _tmpFinalidad: String
          _tmpFinalidad = _stmt.getText(_columnIndexOfFinalidad)
          val _tmpReservationId: String?
          if (_stmt.isNull(_columnIndexOfReservationId)) {
            _tmpReservationId = null
          } else {
            _tmpReservationId = _stmt.getText(_columnIndexOfReservationId)
          }
          val _tmpObjectPath: String?
          if (_stmt.isNull(_columnIndexOfObjectPath)) {
            _tmpObjectPath = null
          } else {
            _tmpObjectPath = _stmt.getText(_columnIndexOfObjectPath)
          }
          val _tmpSyncStatus: String
          _tmpSyncStatus = _stmt.getText(_columnIndexOfSyncStatus)
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpConflictServerVersion: Int?
          if (_stmt.isNull(_columnIndexOfConflictServerVersion)) {
            _tmpConflictServerVersion = null
          } else {
            _tmpConflictServerVersion = _stmt.getLong(_columnIndexOfConflictServerVersion).toInt()
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          _item =
              PendingPhotoEntity(_tmpId,_tmpOrdenId,_tmpTallerId,_tmpActorUid,_tmpLocalPath,_tmpSizeBytes,_tmpSha256,_tmpMime,_tmpFinalidad,_tmpReservationId,_tmpObjectPath,_tmpSyncStatus,_tmpLastError,_tmpConflictServerVersion,_tmpCreatedAtEpochMs,_tmpAttempts)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only the given taller's orders, leaving other talleres' rows in place. It runs in a
   * write transaction, so fichas_dia observers re-query after it commits.
   */
  public override suspend fun clearDailyOrdersForTaller(tallerId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fichas_dia WHERE tallerId = ?"
    // use closes the statement whether step() succeeds or throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, tallerId)
      // step() executes the DELETE. An unknown tallerId deletes nothing and raises no error.
      _stmt.step()
    }
  }

  /**
   * Sets the new status and overwrites lastError and conflictServerVersion with the arguments, so
   * passing null clears a stored value. attempts grows by one on every call, whatever the status,
   * so a call that records success is counted too. Example: attempts 2, status 'ERROR' gives
   * attempts 3. An unknown operacionId matches no row.
   */
  public override suspend fun updateOpStatus(
    operacionId: String,
    status: String,
    error: String?,
    conflictServerVersion: Int?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_sync_ops SET syncStatus = ?, lastError = ?, conflictServerVersion = ?, attempts = attempts + 1 WHERE operacionId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      // Positions follow the placeholders in SQL order: status 1, error 2, conflict version 3,
      // operacionId 4.
      _argIndex = 2
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      if (conflictServerVersion == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, conflictServerVersion.toLong())
      }
      _argIndex = 4
      _stmt.bindText(_argIndex, operacionId)
      _stmt.step()
    }
  }

  /**
   * Removes one operation by operacionId. A missing id changes nothing.
   */
  public override suspend fun deleteOp(operacionId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_sync_ops WHERE operacionId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, operacionId)
      _stmt.step()
    }
  }

  /**
   * Stores reservationId and objectPath for one photo and leaves syncStatus, lastError and
   * attempts untouched. Both arguments are non-null, so this call never sets them back to NULL.
   */
  public override suspend fun updatePhotoReservation(
    id: String,
    reservationId: String,
    objectPath: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_photos SET reservationId = ?, objectPath = ? WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, reservationId)
      _argIndex = 2
      _stmt.bindText(_argIndex, objectPath)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Works like updateOpStatus without a conflict version. It sets status, replaces lastError (null
   * clears it), and adds one to attempts on each call. conflictServerVersion is left as stored.
   */
  public override suspend fun updatePhotoStatus(
    id: String,
    status: String,
    error: String?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE pending_photos SET syncStatus = ?, lastError = ?, attempts = attempts + 1 WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Deletes one photo row by id. The statement only touches the table row, not the file at
   * localPath.
   */
  public override suspend fun deletePhoto(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_photos WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties fichas_dia for every taller in one write transaction.
   */
  public override suspend fun deleteAllDailyOrders(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM fichas_dia"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties pending_sync_ops whatever each row's status is, including unsynced ones.
   */
  public override suspend fun deleteAllOps(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_sync_ops"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties pending_photos whatever each row's status is, including unsynced ones.
   */
  public override suspend fun deleteAllPhotos(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM pending_photos"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Returns an empty list, so this DAO declares no type converters. Every entity field here is
   * bound and read directly as text or integer.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
