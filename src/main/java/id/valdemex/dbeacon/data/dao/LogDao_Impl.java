/*
 * Writes, deletes and reads beacon_log rows for LogDao, all as blocking calls that return only
 * when the database work is done. Inserts and deletes go through two adapters, built once in the
 * constructor and run in a write transaction. getAll is handed to DaoStatements, which uses the
 * static readAll to turn rows into BeaconLog objects. Nullable fields pass through the bindLong,
 * bindText and readLong helpers, which turn Java null into SQL NULL and back.
 */
package id.valdemex.dbeacon.data.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import id.valdemex.dbeacon.data.entity.BeaconLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs the SQL of LogDao's annotations on the database's connection. The id is generated: a log
 * with id 0 is inserted with a NULL id, so the table's AUTOINCREMENT gives it its own.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LogDao_Impl implements LogDao {
  private final RoomDatabase __db;

  // Reused by every insertAll call for each log it is given.
  private final EntityInsertAdapter<BeaconLog> __insertAdapterOfBeaconLog;

  // Matches rows by id only, so every other field of the log passed in is ignored.
  private final EntityDeleteOrUpdateAdapter<BeaconLog> __deleteAdapterOfBeaconLog;

  public LogDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBeaconLog = new EntityInsertAdapter<BeaconLog>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR IGNORE: a log that breaks a uniqueness rule of the table is skipped without error,
        // and the rest of the same call still goes in.
        return "INSERT OR IGNORE INTO `beacon_log` (`id`,`timestamp`,`uuid`,`mayor`,`minor`,`battery_level`,`hwid`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BeaconLog entity) {
        // id is bound as a plain number even when it is 0; the nullif in the SQL, not this code,
        // turns that 0 into NULL.
        statement.bindLong(1, entity.getId());
        bindLong(statement, 2, entity.getTimestamp());
        bindText(statement, 3, entity.getUuid());
        // The Integer is unboxed and widened to long only when present, so a null mayor or minor
        // becomes SQL NULL instead of throwing.
        bindLong(statement, 4, entity.getMayor() == null ? null : (long) entity.getMayor());
        bindLong(statement, 5, entity.getMinor() == null ? null : (long) entity.getMinor());
        bindLong(statement, 6, entity.getBattery_level());
        bindText(statement, 7, entity.getHwid());
      }
    };
    this.__deleteAdapterOfBeaconLog = new EntityDeleteOrUpdateAdapter<BeaconLog>() {
      @Override
      @NonNull
      protected String createQuery() {
        return "DELETE FROM `beacon_log` WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BeaconLog entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public void insertAll(final BeaconLog... logs) {
    // One write transaction for the whole array, so either every log that is not ignored is
    // inserted or, on a failure, none is.
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfBeaconLog.insert(_connection, logs);
      return null;
    });
  }

  @Override
  public void delete(final BeaconLog log) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The row is chosen by the log's id; an id not in the table removes nothing and raises no
      // error.
      __deleteAdapterOfBeaconLog.handle(_connection, log);
      return null;
    });
  }

  @Override
  public List<BeaconLog> getAll(final int limit) {
    // LIMIT ? caps the count: 10 returns at most 10 rows and 0 returns none, while in SQLite a
    // negative value means no cap. There is no ORDER BY, so which rows come back is not fixed.
    return DaoStatements.query(__db, "SELECT * FROM beacon_log LIMIT ?",
        (_stmt) -> _stmt.bindLong(1, limit), LogDao_Impl::readAll);
  }

  // Static, because no converter field is needed. Every nullable column is read through an isNull
  // check so that NULL stays null.
  private static List<BeaconLog> readAll(@NonNull final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
    final int _columnIndexOfTimestamp = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "timestamp");
    final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uuid");
    final int _columnIndexOfMayor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mayor");
    final int _columnIndexOfMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minor");
    final int _columnIndexOfBatteryLevel = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "battery_level");
    final int _columnIndexOfHwid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hwid");
    final List<BeaconLog> _result = new ArrayList<BeaconLog>();
    while (_stmt.step()) {
      // mayor and minor are read as Long and then narrowed with intValue; a NULL stays null
      // instead of becoming the 0 that getLong returns for NULL.
      final Long _mayor = readLong(_stmt, _columnIndexOfMayor);
      final Long _minor = readLong(_stmt, _columnIndexOfMinor);
      _result.add(new BeaconLog((int) _stmt.getLong(_columnIndexOfId),
          readLong(_stmt, _columnIndexOfTimestamp),
          _stmt.isNull(_columnIndexOfUuid) ? null : _stmt.getText(_columnIndexOfUuid),
          _mayor == null ? null : _mayor.intValue(), _minor == null ? null : _minor.intValue(),
          readLong(_stmt, _columnIndexOfBatteryLevel),
          _stmt.isNull(_columnIndexOfHwid) ? null : _stmt.getText(_columnIndexOfHwid)));
    }
    return _result;
  }

  // Unboxes value only after the null check, so a null Long becomes SQL NULL rather than a
  // NullPointerException.
  private static void bindLong(final SQLiteStatement statement, final int index, final Long value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindLong(index, value);
    }
  }

  // Same rule for text: a null String is bound as SQL NULL.
  private static void bindText(final SQLiteStatement statement, final int index,
      final String value) {
    if (value == null) {
      statement.bindNull(index);
    } else {
      statement.bindText(index, value);
    }
  }

  // Returns null for a NULL column, so callers can tell a missing value apart from 0.
  private static Long readLong(final SQLiteStatement statement, final int index) {
    return statement.isNull(index) ? null : statement.getLong(index);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converter has to be supplied to this class.
    return Collections.emptyList();
  }
}
