package id.valdemex.dbeacon.data.dao;

import androidx.annotation.NonNull;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Runs one statement of a DAO on the database's connection, as the DAO implementations share it:
 * prepare, bind the arguments, read the rows or step once, close.
 */
final class DaoStatements {
  private DaoStatements() {}

  interface Binder {
    void bind(@NonNull SQLiteStatement statement);
  }

  interface Reader<T> {
    List<T> read(@NonNull SQLiteStatement statement);
  }

  static <T> List<T> query(final RoomDatabase db, final String sql, final Binder binder,
      final Reader<T> reader) {
    return DBUtil.performBlocking(db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(sql);
      try {
        binder.bind(_stmt);
        return reader.read(_stmt);
      } finally {
        _stmt.close();
      }
    });
  }

  static void execute(final RoomDatabase db, final String sql, final Binder binder) {
    DBUtil.performBlocking(db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(sql);
      try {
        binder.bind(_stmt);
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  static <T> T first(final List<T> rows) {
    return rows.isEmpty() ? null : rows.get(0);
  }
}
