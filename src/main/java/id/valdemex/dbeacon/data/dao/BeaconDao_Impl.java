/*
 * Stores and reads beacon rows for BeaconDao. insert writes a whole list through one insert
 * adapter inside a suspending write transaction. Every query and update is handed to
 * DaoStatements, which prepares, binds, steps and closes the statement and returns only when the
 * work is done. All queries share readAll, which turns rows into Beacon objects. The adapter and
 * readAll use the same DateConverter for deleted_at. The is_updated column works as a flag:
 * updated sets it to 1, uploaded sets it back to 0, and allUpdated selects on it.
 */
package id.valdemex.dbeacon.data.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import id.valdemex.dbeacon.data.DateConverter;
import id.valdemex.dbeacon.data.entity.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Runs the SQL of BeaconDao's annotations on the database's connection.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BeaconDao_Impl implements BeaconDao {
  // Passed to DBUtil and DaoStatements on each call: queries ask for a read-only connection, while
  // inserts and updates ask for a write transaction.
  private final RoomDatabase __db;

  // Built once in the constructor and reused by every insert call, which binds each list element
  // to the same INSERT text.
  private final EntityInsertAdapter<Beacon> __insertAdapterOfBeacon;

  // Shared by the insert adapter and readAll, so deleted_at is written and read with one mapping
  // between a date and a Long.
  private final DateConverter __dateConverter = new DateConverter();

  public BeaconDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBeacon = new EntityInsertAdapter<Beacon>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a row that breaks a uniqueness rule of the table replaces the stored row it
        // clashes with, instead of failing the whole insert.
        return "INSERT OR REPLACE INTO `beacon` (`id`,`name`,`minor`,`data`,`type_id`,`latitude`,`longitude`,`deleted_at`,`is_updated`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, @NonNull final Beacon entity) {
        // Positions 1 to 9 follow the column list in createQuery; moving one without the other
        // puts values into the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindLong(3, entity.getMinor());
        statement.bindText(4, entity.getData());
        statement.bindLong(5, entity.getType_id());
        statement.bindDouble(6, entity.getLatitude());
        statement.bindDouble(7, entity.getLongitude());
        // The converter's result is checked because bindLong takes a primitive: unboxing a null
        // would throw, so a null is written as SQL NULL instead.
        final Long _deletedAt = __dateConverter.fromDate(entity.getDeleted_at());
        if (_deletedAt == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _deletedAt);
        }
        statement.bindLong(9, entity.is_updated());
      }
    };
  }

  @Override
  public Object insert(final List<Beacon> beacons, final Continuation<? super Unit> $completion) {
    // false, true asks for a write inside one transaction, so a failure part-way leaves none of
    // the list inserted; Unit is returned because the interface method is a suspend function with
    // no result.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfBeacon.insert(_connection, beacons);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public List<Beacon> all() {
    // An empty binder, since the SQL has no placeholders; an empty table gives an empty list.
    return DaoStatements.query(__db, "SELECT * FROM beacon", (_stmt) -> {}, this::readAll);
  }

  @Override
  public Beacon find(final String uuid, final int mayor, final int minor) {
    // LIKE makes uuid a pattern: % and _ in it act as wildcards, and SQLite's default LIKE ignores
    // ASCII case. The joins go from type_id to the type's mayor and from owner_id to the owner's
    // uuid. Selecting only beacon.* keeps names such as id and name, which the joined tables also
    // have, pointing to the beacon's columns.
    final String _sql = "SELECT beacon.* FROM beacon INNER JOIN beacon_type ON beacon.type_id = beacon_type.id INNER JOIN beacon_owner ON beacon_type.owner_id = beacon_owner.id WHERE beacon_owner.uuid like ? AND beacon_type.mayor=? AND beacon.minor=?";
    // With no LIMIT every matching row is read; first keeps the first one, or gives null when
    // nothing matches.
    return DaoStatements.first(DaoStatements.query(__db, _sql, (_stmt) -> {
      _stmt.bindText(1, uuid);
      _stmt.bindLong(2, mayor);
      _stmt.bindLong(3, minor);
    }, this::readAll));
  }

  @Override
  public Beacon findById(final int id) {
    // LIMIT 1 reads at most one row; first turns an empty result into null.
    return DaoStatements.first(DaoStatements.query(__db, "SELECT * FROM beacon WHERE id=? LIMIT 1",
        (_stmt) -> _stmt.bindLong(1, id), this::readAll));
  }

  @Override
  public List<Beacon> findNearby(final double latMin, final double latMax, final double lonMin,
      final double lonMax) {
    // BETWEEN is inclusive at both ends and needs min ≤ max: with latMin -6.3 and latMax -6.1, a
    // beacon at -6.2 or at -6.1 is returned, while swapping the two bounds returns nothing.
    final String _sql = "SELECT * FROM beacon WHERE latitude BETWEEN ? AND ? AND longitude BETWEEN ? AND ?";
    return DaoStatements.query(__db, _sql, (_stmt) -> {
      _stmt.bindDouble(1, latMin);
      _stmt.bindDouble(2, latMax);
      _stmt.bindDouble(3, lonMin);
      _stmt.bindDouble(4, lonMax);
    }, this::readAll);
  }

  @Override
  public void updated(final int id) {
    // Marks the row so allUpdated returns it; an id that matches no row changes nothing and raises
    // no error.
    DaoStatements.execute(__db, "UPDATE beacon SET is_updated=1 WHERE id=?",
        (_stmt) -> _stmt.bindLong(1, id));
  }

  @Override
  public void uploaded(final int id) {
    // Clears the mark set by updated, so the row drops out of allUpdated's result.
    DaoStatements.execute(__db, "UPDATE beacon SET is_updated=0 WHERE id=?",
        (_stmt) -> _stmt.bindLong(1, id));
  }

  @Override
  public List<Beacon> allUpdated() {
    return DaoStatements.query(__db, "SELECT * FROM beacon WHERE is_updated=1", (_stmt) -> {},
        this::readAll);
  }

  @Override
  public void updatePosition(final int id, final double latitude, final double longitude) {
    // Placeholders are numbered in order of appearance, so latitude binds to 1, longitude to 2 and
    // the id in WHERE to 3.
    DaoStatements.execute(__db, "UPDATE beacon SET latitude=?, longitude=? WHERE id=?", (_stmt) -> {
      _stmt.bindDouble(1, latitude);
      _stmt.bindDouble(2, longitude);
      _stmt.bindLong(3, id);
    });
  }

  // Each column index is looked up by name once, before any row is stepped; getColumnIndexOrThrow
  // throws at once if the result lacks one of the nine columns.
  private List<Beacon> readAll(@NonNull final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
    final int _columnIndexOfMinor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "minor");
    final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
    final int _columnIndexOfTypeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "type_id");
    final int _columnIndexOfLatitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "latitude");
    final int _columnIndexOfLongitude = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "longitude");
    final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
    final int _columnIndexOfIsUpdated = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_updated");
    final List<Beacon> _result = new ArrayList<Beacon>();
    while (_stmt.step()) {
      // deleted_at is the only column checked for NULL here; a NULL stays null and reaches the
      // converter as such.
      final Long _deletedAt = _stmt.isNull(_columnIndexOfDeletedAt) ? null : _stmt.getLong(_columnIndexOfDeletedAt);
      // Integer columns are read as long and cast to int, which keeps only the low 32 bits.
      _result.add(new Beacon((int) _stmt.getLong(_columnIndexOfId), _stmt.getText(_columnIndexOfName),
          (int) _stmt.getLong(_columnIndexOfMinor), _stmt.getText(_columnIndexOfData),
          (int) _stmt.getLong(_columnIndexOfTypeId), _stmt.getDouble(_columnIndexOfLatitude),
          _stmt.getDouble(_columnIndexOfLongitude), __dateConverter.toDate(_deletedAt),
          (int) _stmt.getLong(_columnIndexOfIsUpdated)));
    }
    // Empty, never null, when no row matched.
    return _result;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No converter has to be supplied from outside; the DateConverter used here is created by this
    // class itself.
    return Collections.emptyList();
  }
}
