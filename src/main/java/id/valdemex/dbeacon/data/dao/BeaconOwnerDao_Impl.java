/*
 * Stores and reads beacon_owner rows for BeaconOwnerDao. insert writes a whole list through one
 * adapter inside a suspending write transaction. all and findById run through DaoStatements and
 * share readAll to turn rows into BeaconOwner objects. One DateConverter field maps deleted_at in
 * both directions, so writes and reads use the same mapping.
 */
package id.valdemex.dbeacon.data.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import id.valdemex.dbeacon.data.DateConverter;
import id.valdemex.dbeacon.data.entity.BeaconOwner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Runs the SQL of BeaconOwnerDao's annotations on the database's connection.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class BeaconOwnerDao_Impl implements BeaconOwnerDao {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<BeaconOwner> __insertAdapterOfBeaconOwner;

  private final DateConverter __dateConverter = new DateConverter();

  public BeaconOwnerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfBeaconOwner = new EntityInsertAdapter<BeaconOwner>() {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a row that breaks a uniqueness rule of the table replaces the stored row it
        // clashes with, rather than failing the batch.
        return "INSERT OR REPLACE INTO `beacon_owner` (`id`,`name`,`uuid`,`deleted_at`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final BeaconOwner entity) {
        statement.bindLong(1, entity.getId());
        statement.bindText(2, entity.getName());
        statement.bindText(3, entity.getUuid());
        // A null from the converter is bound as SQL NULL, because bindLong needs a non-null value
        // to unbox.
        final Long _deletedAt = __dateConverter.fromDate(entity.getDeleted_at());
        if (_deletedAt == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _deletedAt);
        }
      }
    };
  }

  @Override
  public Object insert(final List<BeaconOwner> owners,
      final Continuation<? super Unit> $completion) {
    // Write access in one transaction: either the whole list goes in or, on a failure, none of it
    // does.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfBeaconOwner.insert(_connection, owners);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public List<BeaconOwner> all() {
    return DaoStatements.query(__db, "SELECT * FROM beacon_owner", (_stmt) -> {}, this::readAll);
  }

  @Override
  public BeaconOwner findById(final int id) {
    // There is no LIMIT here, so every row with this id is read before first keeps the first one
    // or returns null.
    return DaoStatements.first(DaoStatements.query(__db, "SELECT * FROM beacon_owner WHERE id=?",
        (_stmt) -> _stmt.bindLong(1, id), this::readAll));
  }

  private List<BeaconOwner> readAll(@NonNull final SQLiteStatement _stmt) {
    final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
    final int _columnIndexOfName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "name");
    final int _columnIndexOfUuid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uuid");
    // Each index is found once by name; a missing column throws before any row is read.
    final int _columnIndexOfDeletedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "deleted_at");
    final List<BeaconOwner> _result = new ArrayList<BeaconOwner>();
    while (_stmt.step()) {
      final Long _deletedAt = _stmt.isNull(_columnIndexOfDeletedAt) ? null : _stmt.getLong(_columnIndexOfDeletedAt);
      // id is cast from long to int, keeping its low 32 bits; a NULL deleted_at is passed to the
      // converter as null.
      _result.add(new BeaconOwner((int) _stmt.getLong(_columnIndexOfId),
          _stmt.getText(_columnIndexOfName), _stmt.getText(_columnIndexOfUuid),
          __dateConverter.toDate(_deletedAt)));
    }
    // Empty, not null, when nothing matched.
    return _result;
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No outside converter is needed; this class creates its own DateConverter.
    return Collections.emptyList();
  }
}
