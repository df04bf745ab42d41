/*
 * Stores and reads beacon_type rows for BeaconTypeDao. insert writes a list through one adapter
 * inside a suspending write transaction. The queries run through DaoStatements and share readAll,
 * which turns rows into BeaconType objects. find reaches a type through its owner: it joins
 * beacon_owner on owner_id and filters on the owner's uuid and the type's mayor. The DateConverter
 * field is used both when binding deleted_at and when reading it back.
 */
package id.valdemex.dbeacon.data.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import id.valdemex.dbeacon.data.DateConverter;
import id.valdemex.dbeacon.data.entity.BeaconType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Runs the SQL of BeaconTypeDao's annotations on the database's connection.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BeaconTypeDao_Impl implements BeaconTypeDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<BeaconType> __insertAdapterOfBeaconType;

  private final DateConverter __dateConverter = new DateConverter();

  public BeaconTypeDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBeaconType = new EntityInsertAdapter<BeaconType>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a row that breaks a uniqueness rule of the table replaces the stored row it
        // clashes with, instead of failing the insert.
        return "INSERT OR REPLACE INTO `beacon_type` (`id`,`name`,`mayor`,`data`,`owner_id`,`deleted_at`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BeaconType entity) {
        // Positions 1 to 6 follow the column list in createQuery; the two must change together.
        statement.bindLong(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindLong(3, entity.getMayor());
        statement.bindText(4, entity.getData());
        statement.bindLong(5, entity.getOwner_id());
        // A null from the converter becomes SQL NULL, since bindLong cannot take a null Long.
        final Long _deletedAt = __dateConverter.fromDate(entity.getDeleted_at());
        if (_deletedAt == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _deletedAt);
        }
      }
    };
  }

  @Override
  public Object insert(final List<BeaconType> types,
      final Continuation<? super Unit> $completion) {
    // A write inside one transaction, so a failure part-way leaves none of the list inserted.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfBeaconType.insert(_connection, types);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public List<BeaconType> all() {
    return DaoStatements.query(__db, "SELECT * FROM beacon_type", (_stmt) -> {}, this::readAll);
  }

  @Override
  public BeaconType find(final String uuid, final int mayor) {
    // LIKE treats % and _ in uuid as wildcards and ignores ASCII case. Selecting beacon_type.*
    // keeps id and name pointing to the type, not the owner. LIMIT 1 keeps at most one row even
    // when several types match.
    final String _sql = "SELECT beacon_type.* FROM beacon_type INNER JOIN beacon_owner ON beacon_type.owner_id = beacon_owner.id WHERE beacon_owner.uuid like ? AND beacon_type.mayor=? LIMIT 1";
    // first gives null when no type matches the uuid and mayor.
    return DaoStatements.first(DaoStatements.query(__db, _sql, (_stmt) -> {
      _stmt.bindText(1, uuid);
      _stmt.bindLong(2, mayor);
    }, this::readAll));
  }

  @Override
  public BeaconType findById(final int id) {
    // LIMIT 1 reads at most one row; first turns an empty result into null.
    return DaoStatements.first(DaoStatements.query(__db,
        "SELECT * FROM beacon_type WHERE id=? LIMIT 1", (_stmt) -> _stmt.bindLong(1, id),
        this::readAll));
  }

  // Each column index is found by name once, before stepping; if a column is missing the call
  // throws before any row is read.
  private List<BeaconType> readAll(@NonNull final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
    final int _columnIndexOfMayor = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "mayor");
    final int _columnIndexOfData = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "data");
    final int _columnIndexOfOwnerId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "owner_id");
    final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
    final List<BeaconType> _result = new ArrayList<BeaconType>();
    while (_stmt.step()) {
      // A NULL deleted_at stays null and is handed to the converter as such.
      final Long _deletedAt = _stmt.isNull(_columnIndexOfDeletedAt) ? null : _stmt.getLong(_columnIndexOfDeletedAt);
      // mayor, id and owner_id are read as long and cast to int, keeping only the low 32 bits.
      _result.add(new BeaconType((int) _stmt.getLong(_columnIndexOfId),
          _stmt.getText(_columnIndexOfName), (int) _stmt.getLong(_columnIndexOfMayor),
          _stmt.getText(_columnIndexOfData), (int) _stmt.getLong(_columnIndexOfOwnerId),
          __dateConverter.toDate(_deletedAt)));
    }
    // Empty, never null, when nothing matched.
    return _result;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No outside converter is required; the DateConverter here is created by this class.
    return Collections.emptyList();
  }
}
