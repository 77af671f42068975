/*
 * Defines the Room database that holds query history items at schema version 2 and hands out one
 * shared instance of it. The companion builds the database lazily on the first request and
 * registers a migration that rebuilds the history table from its version 1 layout, so existing
 * rows survive the upgrade.
 */
package com.calririx.torrenthunter.dal

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.calririx.torrenthunter.dal.daos.QueryHistoryItemDao
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

@Database(entities = [QueryHistoryItem::class], version = 2)
abstract class AppDatabase: RoomDatabase() {

    abstract fun queryHistoryItemDao(): QueryHistoryItemDao

    companion object {
        /**
         * Stays null until the first getInstance call and is then reused for every later call.
         */
        private var instance: AppDatabase? = null

        private val dbName = AppDatabase::class.simpleName

        /**
         * Old `query` and `date` values move to rawQuery and dateLastPerformed, the new flags
         * start at 0 and the other new columns stay NULL. Column types and nullability must match
         * the entity exactly, or Room's schema check rejects the migrated database.
         */
        private val migration1to2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                val newTable = "queryHistoryItems_new"
                // Create new table
                db.execSQL("CREATE TABLE IF NOT EXISTS `$newTable` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                        "`rawQuery` TEXT NOT NULL, " +
                        "`dateLastPerformed` INTEGER NOT NULL, " +
                        "`lastResultCount` INTEGER, " +
                        "`isRepeatable` INTEGER NOT NULL, " +
                        "`repetitionType` INTEGER, " +
                        "`repetitionInterval` INTEGER, " +
                        "`lastNewestResultSubmissionTimestamp` INTEGER, " +
                        "`lastResultMagnet` TEXT, " +
                        "`timesRepeated` INTEGER NOT NULL)")

                // Copy data from old table to new one
                db.execSQL("INSERT INTO `$newTable` " +
                        "(`rawQuery`, `dateLastPerformed`, `isRepeatable`, `timesRepeated`) " +
                        "SELECT `query`, `date`, 0, 0 " +
                        "FROM `queryHistoryItems`")

                // Create new unique index
                db.execSQL("CREATE UNIQUE INDEX `index_queryHistoryItems_rawQuery` ON `$newTable` (`rawQuery`)")

                // Drop old index and table
                db.execSQL("DROP INDEX `index_queryHistoryItems_query`")
                // The old table must go before the rename, because otherwise the target name is
                // still taken.
                db.execSQL("DROP TABLE `queryHistoryItems`")

                // Rename new table
                db.execSQL("ALTER TABLE `$newTable` RENAME TO `queryHistoryItems`")
            }
        }

        /**
         * Uses the application context so that the cached instance doesn't keep the caller's
         * context alive.
         */
        fun getInstance(context: Context): AppDatabase {
            if (instance == null)
                instance = Room.databaseBuilder(context.applicationContext,
                        AppDatabase::class.java, dbName!!)
                        .addMigrations(migration1to2)
                        .build()

            return instance!!
        }
    }
}
