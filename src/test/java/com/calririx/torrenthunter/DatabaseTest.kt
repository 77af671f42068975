/*
 * Checks the query-history table through its DAO under Robolectric. One test drives insert,
 * lookup, update, delete and the repeatable filter. The other writes a version 1 database file by
 * hand, then lets AppDatabase open and migrate it. Each DAO call goes through Host.onDisk, and
 * Host.start empties the table before every test, so counts start at zero even though AppDatabase
 * lives for the whole JVM.
 */
package com.calririx.torrenthunter

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.calririx.torrenthunter.dal.AppDatabase
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem.QueryRepetitionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

    @Before
    fun setUp() = Host.start()

    @Test
    fun historyRowsAreUniquePerQueryAndFilteredByRepetition() {
        Host.onDisk {
            val dao = Host.dao()
            dao.insert(QueryHistoryItem("sintel", Date(1000)))
            // Same raw query as the row above, so it replaces that row rather than adding one:
            // three inserts leave a count of 2, and the stored sintel row carries Date(2000) and
            // UNTIL_SUCCESSFUL.
            dao.insert(QueryHistoryItem("sintel", Date(2000), 7, true, QueryRepetitionType.UNTIL_SUCCESSFUL, 60))
            dao.insert(QueryHistoryItem("debian", Date(3000)))
            assertEquals(2, dao.count())
            val sintel = dao.getByQuery("sintel")!!
            assertEquals(Date(2000), sintel.dateLastPerformed)
            assertEquals(QueryRepetitionType.UNTIL_SUCCESSFUL, sintel.repetitionType)
            // Only the second sintel insert passed the repeatable flag; debian used the short
            // constructor and is filtered out.
            assertEquals(listOf("sintel"), dao.getRepeatable().map { it.rawQuery })
            assertEquals(setOf("sintel", "debian"), dao.getAllRawQueries().toSet())

            // Clearing the flag on the fetched entity and calling update writes it back to the
            // same row, so the repeatable list empties.
            sintel.isRepeatable = false
            dao.update(sintel)
            assertEquals(emptyList<QueryHistoryItem>(), dao.getRepeatable())
            // delete takes the entity itself, and the lookup by query then finds nothing.
            dao.delete(sintel)
            assertNull(dao.getByQuery("sintel"))
        }
    }

    @Test
    fun migratesVersionOneHistory() {
        val context = RuntimeEnvironment.getApplication()
        // The helper opens the file under the class's simple name, so AppDatabase later opens this
        // same file at version 1.
        val name = AppDatabase::class.simpleName
        // A version 1 database as the app's first release left it.
        object : SQLiteOpenHelper(context, name, null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // The version 1 schema holds only id, query and date, with a unique index on
                // query.
                db.execSQL("CREATE TABLE `queryHistoryItems` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `query` TEXT NOT NULL, `date` INTEGER NOT NULL)")
                db.execSQL("CREATE UNIQUE INDEX `index_queryHistoryItems_query` ON `queryHistoryItems` (`query`)")
                db.insert("queryHistoryItems", null, ContentValues().apply { put("query", "debian"); put("date", 5000L) })
            }

            /**
             * Nothing to do, since this helper only ever asks for version 1.
             */
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }.apply { writableDatabase.close() }

        // The app opens its database once per process; this test plays a new process.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Opening the database through the DAO runs the migration before the lookup.
        val migrated = Host.onDisk { Host.dao().getByQuery("debian") }!!
        // The old date column of 5000 ms carries over as dateLastPerformed, while the columns
        // added later take their defaults: not repeatable, 0 repeats and no result count.
        assertEquals(Date(5000), migrated.dateLastPerformed)
        assertFalse(migrated.isRepeatable)
        assertEquals(0, migrated.timesRepeated)
        assertNull(migrated.lastResultCount)
    }
}
