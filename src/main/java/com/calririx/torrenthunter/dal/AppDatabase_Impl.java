/*
 * Implements a Room database holding one table, queryHistoryItems, keyed by an autoincrement id
 * with a unique index on rawQuery. createOpenHelper hands Room a delegate at schema version 2 that
 * creates, drops, validates and opens that schema. onOpen stores the opened database and starts
 * the invalidation tracker, which watches the same table. clearAllTables empties the table in a
 * transaction, then checkpoints and vacuums. queryHistoryItemDao lazily builds one DAO shared by
 * all callers.
 */
package com.calririx.torrenthunter.dal;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.calririx.torrenthunter.dal.daos.QueryHistoryItemDao;
import com.calririx.torrenthunter.dal.daos.QueryHistoryItemDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Volatile so the unlocked read in queryHistoryItemDao sees a fully built instance; null until
     * the first call.
     */
    private volatile QueryHistoryItemDao _queryHistoryItemDao;

    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The first hash string after the delegate must equal the value createAllTables writes
        // into room_master_table, so RoomOpenHelper recognises the stored schema on later opens.
        return configuration.sqliteOpenHelperFactory.create(SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Columns without NOT NULL here must be marked not-required in validateMigration,
                // and the reverse, or validation throws.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `queryHistoryItems` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `rawQuery` TEXT NOT NULL, `dateLastPerformed` INTEGER NOT NULL, `lastResultCount` INTEGER, `isRepeatable` INTEGER NOT NULL, `repetitionType` INTEGER, `repetitionInterval` INTEGER, `lastNewestResultSubmissionTimestamp` INTEGER, `lastResultMagnet` TEXT, `timesRepeated` INTEGER NOT NULL)");
                // With this unique index, no two rows can share the same rawQuery text.
                _db.execSQL("CREATE UNIQUE INDEX `index_queryHistoryItems_rawQuery` ON `queryHistoryItems` (`rawQuery`)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the identity hash; INSERT OR REPLACE keeps it a single row when the
                // tables are recreated.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"7ad3dd54cf713f81f7f502e6c6d0fe4d\")");
            }

            // Only the data table is dropped; room_master_table is left in place.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `queryHistoryItems`");
            }

            // mCallbacks may be null when none were registered, so it is checked before looping.
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onCreate(_db);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is set before the tracker starts and before callbacks run, so both see
                // the open database.
                AppDatabase_Impl.this.mDatabase = _db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    int size = AppDatabase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) AppDatabase_Impl.this.mCallbacks.get(i)).onOpen(_db);
                    }
                }
            }

            // The last Column argument is the primary-key position: 1 for id, 0 for every other
            // column.
            protected void validateMigration(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsQueryHistoryItems = new HashMap<>(10);
                _columnsQueryHistoryItems.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                _columnsQueryHistoryItems.put("rawQuery", new TableInfo.Column("rawQuery", "TEXT", true, 0));
                _columnsQueryHistoryItems.put("dateLastPerformed", new TableInfo.Column("dateLastPerformed", "INTEGER", true, 0));
                _columnsQueryHistoryItems.put("lastResultCount", new TableInfo.Column("lastResultCount", "INTEGER", false, 0));
                _columnsQueryHistoryItems.put("isRepeatable", new TableInfo.Column("isRepeatable", "INTEGER", true, 0));
                _columnsQueryHistoryItems.put("repetitionType", new TableInfo.Column("repetitionType", "INTEGER", false, 0));
                _columnsQueryHistoryItems.put("repetitionInterval", new TableInfo.Column("repetitionInterval", "INTEGER", false, 0));
                _columnsQueryHistoryItems.put("lastNewestResultSubmissionTimestamp", new TableInfo.Column("lastNewestResultSubmissionTimestamp", "INTEGER", false, 0));
                _columnsQueryHistoryItems.put("lastResultMagnet", new TableInfo.Column("lastResultMagnet", "TEXT", false, 0));
                _columnsQueryHistoryItems.put("timesRepeated", new TableInfo.Column("timesRepeated", "INTEGER", true, 0));
                HashSet<TableInfo.ForeignKey> _foreignKeysQueryHistoryItems = new HashSet<>(0);
                HashSet<TableInfo.Index> _indicesQueryHistoryItems = new HashSet<>(1);
                _indicesQueryHistoryItems.add(new TableInfo.Index("index_queryHistoryItems_rawQuery", true, Arrays.asList("rawQuery")));
                TableInfo _infoQueryHistoryItems = new TableInfo("queryHistoryItems", _columnsQueryHistoryItems, _foreignKeysQueryHistoryItems, _indicesQueryHistoryItems);
                // Reads the real schema after a migration; it must match the expected ten columns,
                // no foreign keys and the one unique index.
                TableInfo _existingQueryHistoryItems = TableInfo.read(_db, "queryHistoryItems");
                // Any difference in type, nullability, key or index fails, and the message prints
                // both descriptions.
                if (!_infoQueryHistoryItems.equals(_existingQueryHistoryItems)) {
                    throw new IllegalStateException("Migration didn't properly handle queryHistoryItems(com.calririx.torrenthunter.dal.entities.QueryHistoryItem).\n Expected:\n" + _infoQueryHistoryItems + "\n Found:\n" + _existingQueryHistoryItems);
                }
            }
        }, "7ad3dd54cf713f81f7f502e6c6d0fe4d", "98f7d6867ee605d193beea64b03a66fa")).build());
    }

    protected InvalidationTracker createInvalidationTracker() {
        // Only queryHistoryItems can be observed for changes.
        return new InvalidationTracker(this, "queryHistoryItems");
    }

    public void clearAllTables() {
        // Refuses main-thread calls because the delete and vacuum do disk I/O.
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `queryHistoryItems`");
            super.setTransactionSuccessful();
        } finally {
            // If the DELETE threw, setTransactionSuccessful was skipped and ending the transaction
            // rolls it back.
            super.endTransaction();
            // Flushes the write-ahead log into the main file so the following VACUUM can reclaim
            // its space.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction
            // is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public QueryHistoryItemDao queryHistoryItemDao() {
        QueryHistoryItemDao queryHistoryItemDao;
        // Fast path without the lock once the DAO exists.
        if (this._queryHistoryItemDao != null) {
            return this._queryHistoryItemDao;
        }
        synchronized (this) {
            // Re-checked under the lock so concurrent first callers create only one
            // QueryHistoryItemDao_Impl.
            if (this._queryHistoryItemDao == null) {
                this._queryHistoryItemDao = new QueryHistoryItemDao_Impl(this);
            }
            queryHistoryItemDao = this._queryHistoryItemDao;
        }
        return queryHistoryItemDao;
    }
}
