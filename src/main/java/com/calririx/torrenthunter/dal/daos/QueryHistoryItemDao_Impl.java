/*
 * Stores QueryHistoryItem rows in the queryHistoryItems table through Room, turning entities into
 * bound SQL parameters on the way in and cursor rows back into entities on the way out. The
 * constructor builds one adapter per write style plus a shared delete-all statement, and each
 * write method runs its adapter inside its own transaction. Reads acquire a RoomSQLiteQuery, walk
 * the cursor column by column, and close and release both in a finally block. Dates and repetition
 * types go through the two converter instances held in fields, so writes and reads share one
 * mapping. getAllLiveData keeps its query and re-runs it whenever the table changes.
 */
package com.calririx.torrenthunter.dal.daos;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.calririx.torrenthunter.dal.entities.QueryHistoryItem;
import com.calririx.torrenthunter.dal.entities.converters.DateConverter;
import com.calririx.torrenthunter.dal.entities.converters.QueryRepetitionConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Every method runs its SQL on the calling thread, except getAllLiveData, which hands its query to
 * the database's query executor.
 */
@SuppressWarnings("unchecked")
public final class QueryHistoryItemDao_Impl implements QueryHistoryItemDao {
  /**
   * The database behind every adapter, statement and query here; it also supplies transactions,
   * the query executor and the invalidation tracker.
   */
  private final RoomDatabase __db;

  /**
   * Used only by insert(); its INSERT OR REPLACE overwrites a row that clashes on a key or unique
   * constraint instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfQueryHistoryItem;

  /**
   * Used only by insertAll(); it binds the same way as the single-item adapter but uses INSERT OR
   * ABORT, so a clash throws instead of replacing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfQueryHistoryItems;

  /**
   * Deletes by id alone; every other field of the passed item is ignored.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfQueryHistoryItem;

  /**
   * Shared by both update overloads.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfQueryHistoryItem;

  /**
   * Reusable DELETE statement; each acquire must be paired with a release so the compiled
   * statement can be handed out again.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * One converter instance serves every bind and every read, so a Date written by an adapter is
   * read back through the same object.
   */
  private final DateConverter __dateConverter = new DateConverter();

  /**
   * Maps QueryHistoryItem.QueryRepetitionType to and from the Integer stored in repetitionType.
   */
  private final QueryRepetitionConverter __queryRepetitionConverter = new QueryRepetitionConverter();

  /**
   * Builds every adapter and statement once, against the given database; each one hands over its
   * SQL text through createQuery.
   */
  public QueryHistoryItemDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQueryHistoryItem = new EntityInsertionAdapter<QueryHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an item whose id is still 0 is inserted
        // without an explicit key, and SQLite assigns a fresh rowid if id is an integer primary
        // key. Any other id is written as given, and under OR REPLACE it replaces the row already
        // holding that id.
        return "INSERT OR REPLACE INTO `queryHistoryItems`(`id`,`rawQuery`,`dateLastPerformed`,`lastResultCount`,`isRepeatable`,`repetitionType`,`repetitionInterval`,`lastNewestResultSubmissionTimestamp`,`lastResultMagnet`,`timesRepeated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QueryHistoryItem value) {
        // Parameter numbers follow the column list in createQuery, from 1 for id to 10 for
        // timesRepeated; adding a column means extending both, in the same order.
        stmt.bindLong(1, value.getId());
        // Nullable fields get an explicit bindNull, because bindString and bindLong do not accept
        // a null value.
        if (value.getRawQuery() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRawQuery());
        }
        // The date goes through the converter to a long timestamp and is bound without a null
        // branch.
        stmt.bindLong(3, __dateConverter.toTimestamp(value.getDateLastPerformed()));
        if (value.getLastResultCount() == null) {
          stmt.bindNull(4);
        } else {
          // The Integer is unboxed to a long here; for example, a count of 42 is bound as 42L.
          stmt.bindLong(4, value.getLastResultCount());
        }
        final int _tmp;
        // Booleans are stored as 1 or 0; getRepeatable and getNonRepeatable filter on exactly
        // these two values.
        _tmp = value.isRepeatable() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final Integer _tmp_1;
        // The enum becomes whatever Integer the converter returns; the null check below writes a
        // null result as SQL NULL instead of unboxing it.
        _tmp_1 = __queryRepetitionConverter.fromQueryRepetitionType(value.getRepetitionType());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getRepetitionInterval() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRepetitionInterval());
        }
        if (value.getLastNewestResultSubmissionTimestamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLastNewestResultSubmissionTimestamp());
        }
        if (value.getLastResultMagnet() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLastResultMagnet());
        }
        // timesRepeated is a primitive and always has a value, so it is bound with no null check.
        stmt.bindLong(10, value.getTimesRepeated());
      }
    };
    // Differs from the adapter above only in its conflict clause.
    this.__insertionAdapterOfQueryHistoryItems = new EntityInsertionAdapter<QueryHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // The same nullif rule applies to id 0. OR ABORT makes a key clash throw, which in
        // insertAll ends the transaction unsuccessfully, so none of the batch is kept.
        return "INSERT OR ABORT INTO `queryHistoryItems`(`id`,`rawQuery`,`dateLastPerformed`,`lastResultCount`,`isRepeatable`,`repetitionType`,`repetitionInterval`,`lastNewestResultSubmissionTimestamp`,`lastResultMagnet`,`timesRepeated`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QueryHistoryItem value) {
        // Binding is identical to the REPLACE adapter and to the update adapter below; a change to
        // how one column is bound has to be made in all three.
        stmt.bindLong(1, value.getId());
        if (value.getRawQuery() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRawQuery());
        }
        stmt.bindLong(3, __dateConverter.toTimestamp(value.getDateLastPerformed()));
        if (value.getLastResultCount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getLastResultCount());
        }
        final int _tmp;
        _tmp = value.isRepeatable() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final Integer _tmp_1;
        _tmp_1 = __queryRepetitionConverter.fromQueryRepetitionType(value.getRepetitionType());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getRepetitionInterval() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRepetitionInterval());
        }
        if (value.getLastNewestResultSubmissionTimestamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLastNewestResultSubmissionTimestamp());
        }
        if (value.getLastResultMagnet() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLastResultMagnet());
        }
        stmt.bindLong(10, value.getTimesRepeated());
      }
    };
    // Built on the same base class as the update adapter; handle binds one item and runs the
    // statement once.
    this.__deletionAdapterOfQueryHistoryItem = new EntityDeletionOrUpdateAdapter<QueryHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // Matches on id only; an id that no row has deletes nothing and raises no error.
        return "DELETE FROM `queryHistoryItems` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QueryHistoryItem value) {
        stmt.bindLong(1, value.getId());
      }
    };
    // Writes every column of an existing row, located by its id.
    this.__updateAdapterOfQueryHistoryItem = new EntityDeletionOrUpdateAdapter<QueryHistoryItem>(__db) {
      @Override
      public String createQuery() {
        // id is both set and matched, with the same value bound twice, so an update never moves a
        // row to another key. An id with no matching row updates nothing.
        return "UPDATE OR ABORT `queryHistoryItems` SET `id` = ?,`rawQuery` = ?,`dateLastPerformed` = ?,`lastResultCount` = ?,`isRepeatable` = ?,`repetitionType` = ?,`repetitionInterval` = ?,`lastNewestResultSubmissionTimestamp` = ?,`lastResultMagnet` = ?,`timesRepeated` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QueryHistoryItem value) {
        // Parameters 1 to 10 mirror the insert binding; parameter 11 is the WHERE id.
        stmt.bindLong(1, value.getId());
        if (value.getRawQuery() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getRawQuery());
        }
        stmt.bindLong(3, __dateConverter.toTimestamp(value.getDateLastPerformed()));
        if (value.getLastResultCount() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getLastResultCount());
        }
        final int _tmp;
        _tmp = value.isRepeatable() ? 1 : 0;
        stmt.bindLong(5, _tmp);
        final Integer _tmp_1;
        _tmp_1 = __queryRepetitionConverter.fromQueryRepetitionType(value.getRepetitionType());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, _tmp_1);
        }
        if (value.getRepetitionInterval() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getRepetitionInterval());
        }
        if (value.getLastNewestResultSubmissionTimestamp() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getLastNewestResultSubmissionTimestamp());
        }
        if (value.getLastResultMagnet() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLastResultMagnet());
        }
        stmt.bindLong(10, value.getTimesRepeated());
        // Same value as parameter 1, used for the WHERE clause.
        stmt.bindLong(11, value.getId());
      }
    };
    // Kept as a shared statement so repeated deleteAll calls reuse one compiled DELETE.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so every row is removed.
        final String _query = "DELETE FROM queryHistoryItems";
        return _query;
      }
    };
  }

  /**
   * Wraps the single insert in a transaction; if the adapter throws, setTransactionSuccessful is
   * skipped and endTransaction rolls back.
   */
  @Override
  public void insert(QueryHistoryItem historyItem) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfQueryHistoryItem.insert(historyItem);
      // Must come after the write and before endTransaction; without it the finally block would
      // roll the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Inserts all items under one transaction. One failing item, such as a duplicate id under OR
   * ABORT, throws out of insert and the whole batch is rolled back. An empty array commits an
   * empty transaction.
   */
  @Override
  public void insertAll(QueryHistoryItem... historyItems) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfQueryHistoryItems.insert(historyItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes the row whose id matches the item's id, inside a transaction.
   */
  @Override
  public void delete(QueryHistoryItem historyItem) {
    __db.beginTransaction();
    try {
      // handle binds the item's id and runs the DELETE; the affected-row count it returns is
      // discarded.
      __deletionAdapterOfQueryHistoryItem.handle(historyItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Overwrites the stored row that has the item's id with all of the item's current field values.
   */
  @Override
  public void update(QueryHistoryItem historyItem) {
    __db.beginTransaction();
    try {
      // The number of rows changed is discarded, so the caller gets no signal when the id matched
      // nothing.
      __updateAdapterOfQueryHistoryItem.handle(historyItem);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Updates every item in the list within one transaction, so a failure on any item leaves none of
   * them applied.
   */
  @Override
  public void update(List<QueryHistoryItem> historyItems) {
    __db.beginTransaction();
    try {
      __updateAdapterOfQueryHistoryItem.handleMultiple(historyItems);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Removes every row in one statement run inside a transaction.
   */
  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released only after endTransaction,
    // inside finally, so it goes back to the shared pool even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows removed, which is dropped here.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Returns every row as a new entity list; there is no ORDER BY, so row order is whatever SQLite
   * produces.
   */
  @Override
  public List<QueryHistoryItem> getAll() {
    final String _sql = "SELECT * FROM queryHistoryItems";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Runs on the caller's thread and outside any transaction.
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if the result lacks a named column.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRawQuery = _cursor.getColumnIndexOrThrow("rawQuery");
      final int _cursorIndexOfDateLastPerformed = _cursor.getColumnIndexOrThrow("dateLastPerformed");
      final int _cursorIndexOfLastResultCount = _cursor.getColumnIndexOrThrow("lastResultCount");
      final int _cursorIndexOfIsRepeatable = _cursor.getColumnIndexOrThrow("isRepeatable");
      final int _cursorIndexOfRepetitionType = _cursor.getColumnIndexOrThrow("repetitionType");
      final int _cursorIndexOfRepetitionInterval = _cursor.getColumnIndexOrThrow("repetitionInterval");
      final int _cursorIndexOfLastNewestResultSubmissionTimestamp = _cursor.getColumnIndexOrThrow("lastNewestResultSubmissionTimestamp");
      final int _cursorIndexOfLastResultMagnet = _cursor.getColumnIndexOrThrow("lastResultMagnet");
      final int _cursorIndexOfTimesRepeated = _cursor.getColumnIndexOrThrow("timesRepeated");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<QueryHistoryItem> _result = new ArrayList<QueryHistoryItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final QueryHistoryItem _item;
        final String _tmpRawQuery;
        _tmpRawQuery = _cursor.getString(_cursorIndexOfRawQuery);
        final Date _tmpDateLastPerformed;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDateLastPerformed);
        _tmpDateLastPerformed = __dateConverter.fromTimestamp(_tmp);
        final Integer _tmpLastResultCount;
        // isNull is checked before getInt because getInt returns a primitive and cannot report
        // NULL; this keeps nullable Integer fields null.
        if (_cursor.isNull(_cursorIndexOfLastResultCount)) {
          _tmpLastResultCount = null;
        } else {
          _tmpLastResultCount = _cursor.getInt(_cursorIndexOfLastResultCount);
        }
        final boolean _tmpIsRepeatable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeatable);
        // Any non-zero value reads as true, not only 1.
        _tmpIsRepeatable = _tmp_1 != 0;
        final QueryHistoryItem.QueryRepetitionType _tmpRepetitionType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRepetitionType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfRepetitionType);
        }
        // The Integer, possibly null, is passed to the converter to rebuild the enum.
        _tmpRepetitionType = __queryRepetitionConverter.toQueryRepetitionType(_tmp_2);
        final Integer _tmpRepetitionInterval;
        if (_cursor.isNull(_cursorIndexOfRepetitionInterval)) {
          _tmpRepetitionInterval = null;
        } else {
          _tmpRepetitionInterval = _cursor.getInt(_cursorIndexOfRepetitionInterval);
        }
        final Long _tmpLastNewestResultSubmissionTimestamp;
        if (_cursor.isNull(_cursorIndexOfLastNewestResultSubmissionTimestamp)) {
          _tmpLastNewestResultSubmissionTimestamp = null;
        } else {
          _tmpLastNewestResultSubmissionTimestamp = _cursor.getLong(_cursorIndexOfLastNewestResultSubmissionTimestamp);
        }
        final String _tmpLastResultMagnet;
        _tmpLastResultMagnet = _cursor.getString(_cursorIndexOfLastResultMagnet);
        final int _tmpTimesRepeated;
        _tmpTimesRepeated = _cursor.getInt(_cursorIndexOfTimesRepeated);
        // The constructor takes every column except id, so the id is set afterwards from its own
        // column.
        _item = new QueryHistoryItem(_tmpRawQuery,_tmpDateLastPerformed,_tmpLastResultCount,_tmpIsRepeatable,_tmpRepetitionType,_tmpRepetitionInterval,_tmpLastNewestResultSubmissionTimestamp,_tmpLastResultMagnet,_tmpTimesRepeated);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released in finally, so both are freed even if
      // mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns a LiveData that holds the whole table and is refreshed after each change to
   * queryHistoryItems.
   */
  @Override
  public LiveData<List<QueryHistoryItem>> getAllLiveData() {
    final String _sql = "SELECT * FROM queryHistoryItems";
    // The statement is acquired once here and reused by every recompute; it is released only in
    // finalize below, not after each query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // ComputableLiveData runs compute on the database's query executor, off the caller's thread,
    // and posts each result list to the returned LiveData.
    return new ComputableLiveData<List<QueryHistoryItem>>(__db.getQueryExecutor()) {
      // Created on the first compute and then reused, so the table is observed only after the
      // LiveData first computes.
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<QueryHistoryItem> compute() {
        if (_observer == null) {
          // Watches only the queryHistoryItems table; any write to it calls invalidate, which
          // makes ComputableLiveData run compute again and emit a fresh list.
          _observer = new InvalidationTracker.Observer("queryHistoryItems") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          // Added as a weak observer, so the tracker does not keep this LiveData alive.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each recompute reads the whole table again, with the same row mapping as getAll.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfRawQuery = _cursor.getColumnIndexOrThrow("rawQuery");
          final int _cursorIndexOfDateLastPerformed = _cursor.getColumnIndexOrThrow("dateLastPerformed");
          final int _cursorIndexOfLastResultCount = _cursor.getColumnIndexOrThrow("lastResultCount");
          final int _cursorIndexOfIsRepeatable = _cursor.getColumnIndexOrThrow("isRepeatable");
          final int _cursorIndexOfRepetitionType = _cursor.getColumnIndexOrThrow("repetitionType");
          final int _cursorIndexOfRepetitionInterval = _cursor.getColumnIndexOrThrow("repetitionInterval");
          final int _cursorIndexOfLastNewestResultSubmissionTimestamp = _cursor.getColumnIndexOrThrow("lastNewestResultSubmissionTimestamp");
          final int _cursorIndexOfLastResultMagnet = _cursor.getColumnIndexOrThrow("lastResultMagnet");
          final int _cursorIndexOfTimesRepeated = _cursor.getColumnIndexOrThrow("timesRepeated");
          final List<QueryHistoryItem> _result = new ArrayList<QueryHistoryItem>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QueryHistoryItem _item;
            final String _tmpRawQuery;
            _tmpRawQuery = _cursor.getString(_cursorIndexOfRawQuery);
            final Date _tmpDateLastPerformed;
            final long _tmp;
            _tmp = _cursor.getLong(_cursorIndexOfDateLastPerformed);
            _tmpDateLastPerformed = __dateConverter.fromTimestamp(_tmp);
            final Integer _tmpLastResultCount;
            if (_cursor.isNull(_cursorIndexOfLastResultCount)) {
              _tmpLastResultCount = null;
            } else {
              _tmpLastResultCount = _cursor.getInt(_cursorIndexOfLastResultCount);
            }
            final boolean _tmpIsRepeatable;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeatable);
            _tmpIsRepeatable = _tmp_1 != 0;
            final QueryHistoryItem.QueryRepetitionType _tmpRepetitionType;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfRepetitionType)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfRepetitionType);
            }
            _tmpRepetitionType = __queryRepetitionConverter.toQueryRepetitionType(_tmp_2);
            final Integer _tmpRepetitionInterval;
            if (_cursor.isNull(_cursorIndexOfRepetitionInterval)) {
              _tmpRepetitionInterval = null;
            } else {
              _tmpRepetitionInterval = _cursor.getInt(_cursorIndexOfRepetitionInterval);
            }
            final Long _tmpLastNewestResultSubmissionTimestamp;
            if (_cursor.isNull(_cursorIndexOfLastNewestResultSubmissionTimestamp)) {
              _tmpLastNewestResultSubmissionTimestamp = null;
            } else {
              _tmpLastNewestResultSubmissionTimestamp = _cursor.getLong(_cursorIndexOfLastNewestResultSubmissionTimestamp);
            }
            final String _tmpLastResultMagnet;
            _tmpLastResultMagnet = _cursor.getString(_cursorIndexOfLastResultMagnet);
            final int _tmpTimesRepeated;
            _tmpTimesRepeated = _cursor.getInt(_cursorIndexOfTimesRepeated);
            _item = new QueryHistoryItem(_tmpRawQuery,_tmpDateLastPerformed,_tmpLastResultCount,_tmpIsRepeatable,_tmpRepetitionType,_tmpRepetitionInterval,_tmpLastNewestResultSubmissionTimestamp,_tmpLastResultMagnet,_tmpTimesRepeated);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the statement has to outlive this call because later
          // recomputes reuse it.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the pooled statement once the anonymous ComputableLiveData is garbage-collected.
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Lists only the rawQuery column, one entry per row, so a query stored twice appears twice.
   */
  @Override
  public List<String> getAllRawQueries() {
    final String _sql = "SELECT rawQuery FROM queryHistoryItems";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final String _item;
        // Only one column is selected, so it is read at index 0 without a name lookup.
        _item = _cursor.getString(0);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Looks up a single item by its exact raw query text.
   */
  @Override
  public QueryHistoryItem getByQuery(String query) {
    // With SQL equality, a null query binds NULL, and "rawQuery = NULL" matches no row, so null
    // input returns null.
    final String _sql = "SELECT * FROM queryHistoryItems WHERE rawQuery = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (query == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, query);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRawQuery = _cursor.getColumnIndexOrThrow("rawQuery");
      final int _cursorIndexOfDateLastPerformed = _cursor.getColumnIndexOrThrow("dateLastPerformed");
      final int _cursorIndexOfLastResultCount = _cursor.getColumnIndexOrThrow("lastResultCount");
      final int _cursorIndexOfIsRepeatable = _cursor.getColumnIndexOrThrow("isRepeatable");
      final int _cursorIndexOfRepetitionType = _cursor.getColumnIndexOrThrow("repetitionType");
      final int _cursorIndexOfRepetitionInterval = _cursor.getColumnIndexOrThrow("repetitionInterval");
      final int _cursorIndexOfLastNewestResultSubmissionTimestamp = _cursor.getColumnIndexOrThrow("lastNewestResultSubmissionTimestamp");
      final int _cursorIndexOfLastResultMagnet = _cursor.getColumnIndexOrThrow("lastResultMagnet");
      final int _cursorIndexOfTimesRepeated = _cursor.getColumnIndexOrThrow("timesRepeated");
      final QueryHistoryItem _result;
      // Only the first row is mapped. If several rows share the raw query, which one comes first
      // is not fixed, because there is no ORDER BY. An empty result gives null.
      if(_cursor.moveToFirst()) {
        final String _tmpRawQuery;
        _tmpRawQuery = _cursor.getString(_cursorIndexOfRawQuery);
        final Date _tmpDateLastPerformed;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDateLastPerformed);
        _tmpDateLastPerformed = __dateConverter.fromTimestamp(_tmp);
        final Integer _tmpLastResultCount;
        if (_cursor.isNull(_cursorIndexOfLastResultCount)) {
          _tmpLastResultCount = null;
        } else {
          _tmpLastResultCount = _cursor.getInt(_cursorIndexOfLastResultCount);
        }
        final boolean _tmpIsRepeatable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeatable);
        _tmpIsRepeatable = _tmp_1 != 0;
        final QueryHistoryItem.QueryRepetitionType _tmpRepetitionType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRepetitionType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfRepetitionType);
        }
        _tmpRepetitionType = __queryRepetitionConverter.toQueryRepetitionType(_tmp_2);
        final Integer _tmpRepetitionInterval;
        if (_cursor.isNull(_cursorIndexOfRepetitionInterval)) {
          _tmpRepetitionInterval = null;
        } else {
          _tmpRepetitionInterval = _cursor.getInt(_cursorIndexOfRepetitionInterval);
        }
        final Long _tmpLastNewestResultSubmissionTimestamp;
        if (_cursor.isNull(_cursorIndexOfLastNewestResultSubmissionTimestamp)) {
          _tmpLastNewestResultSubmissionTimestamp = null;
        } else {
          _tmpLastNewestResultSubmissionTimestamp = _cursor.getLong(_cursorIndexOfLastNewestResultSubmissionTimestamp);
        }
        final String _tmpLastResultMagnet;
        _tmpLastResultMagnet = _cursor.getString(_cursorIndexOfLastResultMagnet);
        final int _tmpTimesRepeated;
        _tmpTimesRepeated = _cursor.getInt(_cursorIndexOfTimesRepeated);
        _result = new QueryHistoryItem(_tmpRawQuery,_tmpDateLastPerformed,_tmpLastResultCount,_tmpIsRepeatable,_tmpRepetitionType,_tmpRepetitionInterval,_tmpLastNewestResultSubmissionTimestamp,_tmpLastResultMagnet,_tmpTimesRepeated);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns only the rows stored with isRepeatable = 1, mapped the same way as in getAll.
   */
  @Override
  public List<QueryHistoryItem> getRepeatable() {
    // Matches the 1 that every adapter in this class writes for true.
    final String _sql = "SELECT * FROM queryHistoryItems WHERE isRepeatable = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRawQuery = _cursor.getColumnIndexOrThrow("rawQuery");
      final int _cursorIndexOfDateLastPerformed = _cursor.getColumnIndexOrThrow("dateLastPerformed");
      final int _cursorIndexOfLastResultCount = _cursor.getColumnIndexOrThrow("lastResultCount");
      final int _cursorIndexOfIsRepeatable = _cursor.getColumnIndexOrThrow("isRepeatable");
      final int _cursorIndexOfRepetitionType = _cursor.getColumnIndexOrThrow("repetitionType");
      final int _cursorIndexOfRepetitionInterval = _cursor.getColumnIndexOrThrow("repetitionInterval");
      final int _cursorIndexOfLastNewestResultSubmissionTimestamp = _cursor.getColumnIndexOrThrow("lastNewestResultSubmissionTimestamp");
      final int _cursorIndexOfLastResultMagnet = _cursor.getColumnIndexOrThrow("lastResultMagnet");
      final int _cursorIndexOfTimesRepeated = _cursor.getColumnIndexOrThrow("timesRepeated");
      final List<QueryHistoryItem> _result = new ArrayList<QueryHistoryItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final QueryHistoryItem _item;
        final String _tmpRawQuery;
        _tmpRawQuery = _cursor.getString(_cursorIndexOfRawQuery);
        final Date _tmpDateLastPerformed;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDateLastPerformed);
        _tmpDateLastPerformed = __dateConverter.fromTimestamp(_tmp);
        final Integer _tmpLastResultCount;
        if (_cursor.isNull(_cursorIndexOfLastResultCount)) {
          _tmpLastResultCount = null;
        } else {
          _tmpLastResultCount = _cursor.getInt(_cursorIndexOfLastResultCount);
        }
        final boolean _tmpIsRepeatable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeatable);
        _tmpIsRepeatable = _tmp_1 != 0;
        final QueryHistoryItem.QueryRepetitionType _tmpRepetitionType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRepetitionType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfRepetitionType);
        }
        _tmpRepetitionType = __queryRepetitionConverter.toQueryRepetitionType(_tmp_2);
        final Integer _tmpRepetitionInterval;
        if (_cursor.isNull(_cursorIndexOfRepetitionInterval)) {
          _tmpRepetitionInterval = null;
        } else {
          _tmpRepetitionInterval = _cursor.getInt(_cursorIndexOfRepetitionInterval);
        }
        final Long _tmpLastNewestResultSubmissionTimestamp;
        if (_cursor.isNull(_cursorIndexOfLastNewestResultSubmissionTimestamp)) {
          _tmpLastNewestResultSubmissionTimestamp = null;
        } else {
          _tmpLastNewestResultSubmissionTimestamp = _cursor.getLong(_cursorIndexOfLastNewestResultSubmissionTimestamp);
        }
        final String _tmpLastResultMagnet;
        _tmpLastResultMagnet = _cursor.getString(_cursorIndexOfLastResultMagnet);
        final int _tmpTimesRepeated;
        _tmpTimesRepeated = _cursor.getInt(_cursorIndexOfTimesRepeated);
        // The id is again set after construction, because the constructor has no id parameter.
        _item = new QueryHistoryItem(_tmpRawQuery,_tmpDateLastPerformed,_tmpLastResultCount,_tmpIsRepeatable,_tmpRepetitionType,_tmpRepetitionInterval,_tmpLastNewestResultSubmissionTimestamp,_tmpLastResultMagnet,_tmpTimesRepeated);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Counterpart to getRepeatable; together they cover every row written by these adapters, because
   * those adapters store only 0 or 1.
   */
  @Override
  public List<QueryHistoryItem> getNonRepeatable() {
    // Selects rows stored with isRepeatable = 0.
    final String _sql = "SELECT * FROM queryHistoryItems WHERE isRepeatable = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfRawQuery = _cursor.getColumnIndexOrThrow("rawQuery");
      final int _cursorIndexOfDateLastPerformed = _cursor.getColumnIndexOrThrow("dateLastPerformed");
      final int _cursorIndexOfLastResultCount = _cursor.getColumnIndexOrThrow("lastResultCount");
      final int _cursorIndexOfIsRepeatable = _cursor.getColumnIndexOrThrow("isRepeatable");
      final int _cursorIndexOfRepetitionType = _cursor.getColumnIndexOrThrow("repetitionType");
      final int _cursorIndexOfRepetitionInterval = _cursor.getColumnIndexOrThrow("repetitionInterval");
      final int _cursorIndexOfLastNewestResultSubmissionTimestamp = _cursor.getColumnIndexOrThrow("lastNewestResultSubmissionTimestamp");
      final int _cursorIndexOfLastResultMagnet = _cursor.getColumnIndexOrThrow("lastResultMagnet");
      final int _cursorIndexOfTimesRepeated = _cursor.getColumnIndexOrThrow("timesRepeated");
      final List<QueryHistoryItem> _result = new ArrayList<QueryHistoryItem>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final QueryHistoryItem _item;
        final String _tmpRawQuery;
        _tmpRawQuery = _cursor.getString(_cursorIndexOfRawQuery);
        final Date _tmpDateLastPerformed;
        final long _tmp;
        _tmp = _cursor.getLong(_cursorIndexOfDateLastPerformed);
        _tmpDateLastPerformed = __dateConverter.fromTimestamp(_tmp);
        final Integer _tmpLastResultCount;
        if (_cursor.isNull(_cursorIndexOfLastResultCount)) {
          _tmpLastResultCount = null;
        } else {
          _tmpLastResultCount = _cursor.getInt(_cursorIndexOfLastResultCount);
        }
        final boolean _tmpIsRepeatable;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsRepeatable);
        _tmpIsRepeatable = _tmp_1 != 0;
        final QueryHistoryItem.QueryRepetitionType _tmpRepetitionType;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfRepetitionType)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfRepetitionType);
        }
        _tmpRepetitionType = __queryRepetitionConverter.toQueryRepetitionType(_tmp_2);
        final Integer _tmpRepetitionInterval;
        if (_cursor.isNull(_cursorIndexOfRepetitionInterval)) {
          _tmpRepetitionInterval = null;
        } else {
          _tmpRepetitionInterval = _cursor.getInt(_cursorIndexOfRepetitionInterval);
        }
        final Long _tmpLastNewestResultSubmissionTimestamp;
        if (_cursor.isNull(_cursorIndexOfLastNewestResultSubmissionTimestamp)) {
          _tmpLastNewestResultSubmissionTimestamp = null;
        } else {
          _tmpLastNewestResultSubmissionTimestamp = _cursor.getLong(_cursorIndexOfLastNewestResultSubmissionTimestamp);
        }
        final String _tmpLastResultMagnet;
        _tmpLastResultMagnet = _cursor.getString(_cursorIndexOfLastResultMagnet);
        final int _tmpTimesRepeated;
        _tmpTimesRepeated = _cursor.getInt(_cursorIndexOfTimesRepeated);
        _item = new QueryHistoryItem(_tmpRawQuery,_tmpDateLastPerformed,_tmpLastResultCount,_tmpIsRepeatable,_tmpRepetitionType,_tmpRepetitionInterval,_tmpLastNewestResultSubmissionTimestamp,_tmpLastResultMagnet,_tmpTimesRepeated);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns the number of rows in the table.
   */
  @Override
  public int count() {
    // COUNT(*) yields exactly one row, with 0 for an empty table; the else branch below is a
    // fallback for a cursor with no rows.
    final String _sql = "SELECT COUNT(*) FROM queryHistoryItems";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
