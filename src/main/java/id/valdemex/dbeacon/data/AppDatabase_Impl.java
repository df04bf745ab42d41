/*
 * Defines the Room database that AppDatabase stands for: it creates, drops and validates four
 * tables (beacon_type, beacon_owner, beacon_log, beacon) and hands out one lazily built DAO for
 * each. Room drives the open path through the delegate from createOpenDelegate: createAllTables
 * builds a fresh file, onValidateSchema compares the live schema with the expected one, and onOpen
 * starts change tracking. The four table names are repeated in the CREATE statements, the
 * validation, the invalidation tracker and clearAllTables. Those places must change together when
 * a table is added or renamed. DAO instances live in volatile fields shared across threads and are
 * guarded by the database object's own monitor.
 */
package id.valdemex.dbeacon.data;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import id.valdemex.dbeacon.data.dao.BeaconDao;
import id.valdemex.dbeacon.data.dao.BeaconDao_Impl;
import id.valdemex.dbeacon.data.dao.BeaconOwnerDao;
import id.valdemex.dbeacon.data.dao.BeaconOwnerDao_Impl;
import id.valdemex.dbeacon.data.dao.BeaconTypeDao;
import id.valdemex.dbeacon.data.dao.BeaconTypeDao_Impl;
import id.valdemex.dbeacon.data.dao.LogDao;
import id.valdemex.dbeacon.data.dao.LogDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is filled once by its accessor below. Volatile lets the
   * unsynchronized first check see an instance that another thread published.
   */
  private volatile BeaconTypeDao _beaconTypeDao;

  private volatile BeaconOwnerDao _beaconOwnerDao;

  private volatile BeaconDao _beaconDao;

  private volatile LogDao _logDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // The delegate carries schema version 5 and two hash strings. Room compares the first hash
    // with the identity_hash row stored in room_master_table to decide whether the file matches
    // this schema.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(5, "7bd51866e4acae7933fe39eb263d557e", "c1f882b1df34ddaa77b867d09bf88f2b") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Only beacon_log declares AUTOINCREMENT, so SQLite never reuses its ids after deletes.
        // The other three tables key on a plain INTEGER id and carry a nullable deleted_at column.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `beacon_type` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `mayor` INTEGER NOT NULL, `data` TEXT NOT NULL, `owner_id` INTEGER NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `beacon_owner` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `uuid` TEXT NOT NULL, `deleted_at` INTEGER, PRIMARY KEY(`id`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `beacon_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER, `uuid` TEXT, `mayor` INTEGER, `minor` INTEGER, `battery_level` INTEGER, `hwid` TEXT)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `beacon` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `minor` INTEGER NOT NULL, `data` TEXT NOT NULL, `type_id` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `deleted_at` INTEGER, `is_updated` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table holds a single row with id 42. Its identity_hash equals the first hash
        // given to the delegate, so changing one without the other makes the stored schema look
        // foreign on the next open.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7bd51866e4acae7933fe39eb263d557e')");
      }

      // Only the four entity tables are dropped. room_master_table stays, and its row is
      // overwritten by the INSERT OR REPLACE in the next createAllTables.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `beacon_type`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `beacon_owner`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `beacon_log`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `beacon`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Hooks the invalidation tracker to this connection so that writes to the tracked tables
        // can notify observers. It must run on every open, not just the first.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Runs before any migration step so that triggers Room keeps for full-text tables do not
        // interfere with table changes.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Builds the expected TableInfo for each table, reads the actual one from the connection and
      // compares them. It runs in the order beacon_type, beacon_owner, beacon_log, beacon.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsBeaconType = new HashMap<String, TableInfo.Column>(6);
        // The arguments are name, SQL type, NOT NULL flag, primary-key position (1 for id, 0
        // otherwise), default value (none) and origin. For example, deleted_at passes false
        // because createAllTables declares it without NOT NULL.
        _columnsBeaconType.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconType.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconType.put("mayor", new TableInfo.Column("mayor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconType.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconType.put("owner_id", new TableInfo.Column("owner_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconType.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so an index added to the live table by other
        // means also makes the equality check below fail.
        final Set<TableInfo.ForeignKey> _foreignKeysBeaconType = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesBeaconType = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconType = new TableInfo("beacon_type", _columnsBeaconType, _foreignKeysBeaconType, _indicesBeaconType);
        final TableInfo _existingBeaconType = TableInfo.read(connection, "beacon_type");
        if (!_infoBeaconType.equals(_existingBeaconType)) {
          // The method returns at the first mismatch, so later tables go unchecked. The message
          // names the table and its entity class and prints the expected and found layouts for
          // diagnosis.
          return new RoomOpenDelegate.ValidationResult(false, "beacon_type(id.valdemex.dbeacon.data.entity.BeaconType).\n"
                  + " Expected:\n" + _infoBeaconType + "\n"
                  + " Found:\n" + _existingBeaconType);
        }
        final Map<String, TableInfo.Column> _columnsBeaconOwner = new HashMap<String, TableInfo.Column>(4);
        _columnsBeaconOwner.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconOwner.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconOwner.put("uuid", new TableInfo.Column("uuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconOwner.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysBeaconOwner = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesBeaconOwner = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconOwner = new TableInfo("beacon_owner", _columnsBeaconOwner, _foreignKeysBeaconOwner, _indicesBeaconOwner);
        final TableInfo _existingBeaconOwner = TableInfo.read(connection, "beacon_owner");
        if (!_infoBeaconOwner.equals(_existingBeaconOwner)) {
          return new RoomOpenDelegate.ValidationResult(false, "beacon_owner(id.valdemex.dbeacon.data.entity.BeaconOwner).\n"
                  + " Expected:\n" + _infoBeaconOwner + "\n"
                  + " Found:\n" + _existingBeaconOwner);
        }
        final Map<String, TableInfo.Column> _columnsBeaconLog = new HashMap<String, TableInfo.Column>(7);
        _columnsBeaconLog.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Every beacon_log column except id is nullable, unlike the other tables, where only
        // deleted_at may be null.
        _columnsBeaconLog.put("timestamp", new TableInfo.Column("timestamp", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconLog.put("uuid", new TableInfo.Column("uuid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconLog.put("mayor", new TableInfo.Column("mayor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconLog.put("minor", new TableInfo.Column("minor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconLog.put("battery_level", new TableInfo.Column("battery_level", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeaconLog.put("hwid", new TableInfo.Column("hwid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysBeaconLog = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesBeaconLog = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeaconLog = new TableInfo("beacon_log", _columnsBeaconLog, _foreignKeysBeaconLog, _indicesBeaconLog);
        final TableInfo _existingBeaconLog = TableInfo.read(connection, "beacon_log");
        if (!_infoBeaconLog.equals(_existingBeaconLog)) {
          return new RoomOpenDelegate.ValidationResult(false, "beacon_log(id.valdemex.dbeacon.data.entity.BeaconLog).\n"
                  + " Expected:\n" + _infoBeaconLog + "\n"
                  + " Found:\n" + _existingBeaconLog);
        }
        final Map<String, TableInfo.Column> _columnsBeacon = new HashMap<String, TableInfo.Column>(9);
        _columnsBeacon.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("minor", new TableInfo.Column("minor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("data", new TableInfo.Column("data", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("type_id", new TableInfo.Column("type_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBeacon.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // is_updated is INTEGER NOT NULL both here and in createAllTables. If one definition
        // changes without the other, every open fails validation.
        _columnsBeacon.put("is_updated", new TableInfo.Column("is_updated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysBeacon = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesBeacon = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBeacon = new TableInfo("beacon", _columnsBeacon, _foreignKeysBeacon, _indicesBeacon);
        final TableInfo _existingBeacon = TableInfo.read(connection, "beacon");
        if (!_infoBeacon.equals(_existingBeacon)) {
          return new RoomOpenDelegate.ValidationResult(false, "beacon(id.valdemex.dbeacon.data.entity.Beacon).\n"
                  + " Expected:\n" + _infoBeacon + "\n"
                  + " Found:\n" + _existingBeacon);
        }
        // Reached only after all four tables matched exactly.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The shadow-table and view maps are empty because no full-text tables or views are defined.
    // The name list must include every table, or writes to a missing one would not reach
    // observers.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "beacon_type", "beacon_owner", "beacon_log", "beacon");
  }

  @Override
  public void clearAllTables() {
    // The false flag tells performClear that there are no foreign keys to work around, which
    // matches the empty foreign-key sets in validation.
    super.performClear(false, "beacon_type", "beacon_owner", "beacon_log", "beacon");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keys each DAO interface to the converter classes its implementation reports needing, so Room
    // can check that they were supplied.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BeaconTypeDao.class, BeaconTypeDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BeaconOwnerDao.class, BeaconOwnerDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BeaconDao.class, BeaconDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LogDao.class, LogDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // Empty: no auto-migration specs are required.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // Empty: upgrades rely on no auto-migrations, only on whatever migrations the database builder
    // supplies.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  /**
   * Uses double-checked locking. Suppose two threads call this at once and both see null. One
   * enters the synchronized block and creates the DAO. The other then enters, sees the field set,
   * and returns the same instance, so only one BeaconTypeDao_Impl is ever built.
   */
  @Override
  public BeaconTypeDao beaconType() {
    if (_beaconTypeDao != null) {
      return _beaconTypeDao;
    } else {
      synchronized(this) {
        if(_beaconTypeDao == null) {
          _beaconTypeDao = new BeaconTypeDao_Impl(this);
        }
        return _beaconTypeDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern as beaconType, keyed on _beaconOwnerDao.
   */
  @Override
  public BeaconOwnerDao beaconOwner() {
    if (_beaconOwnerDao != null) {
      return _beaconOwnerDao;
    } else {
      synchronized(this) {
        if(_beaconOwnerDao == null) {
          _beaconOwnerDao = new BeaconOwnerDao_Impl(this);
        }
        return _beaconOwnerDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern, keyed on _beaconDao. All four accessors lock on this, so
   * one accessor's first call briefly blocks the others.
   */
  @Override
  public BeaconDao beacon() {
    if (_beaconDao != null) {
      return _beaconDao;
    } else {
      synchronized(this) {
        if(_beaconDao == null) {
          _beaconDao = new BeaconDao_Impl(this);
        }
        return _beaconDao;
      }
    }
  }

  /**
   * Same lazy single-instance pattern, creating LogDao_Impl at most once per database instance.
   */
  @Override
  public LogDao log() {
    if (_logDao != null) {
      return _logDao;
    } else {
      synchronized(this) {
        if(_logDao == null) {
          _logDao = new LogDao_Impl(this);
        }
        return _logDao;
      }
    }
  }
}
