/*
 * Declares the Room queries over the query history table: full and filtered reads, a LiveData view
 * for observers, a count, inserts, updates and deletes. Because rawQuery has a unique index, each
 * raw query matches at most one row, so getByQuery returns either that row or null.
 */
package com.calririx.torrenthunter.dal.daos

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.calririx.torrenthunter.dal.entities.QueryHistoryItem

@Dao
interface QueryHistoryItemDao {
    @Query("SELECT * FROM queryHistoryItems")
    fun getAll(): List<QueryHistoryItem>

    @Query("SELECT * FROM queryHistoryItems")
    fun getAllLiveData(): LiveData<List<QueryHistoryItem>>

    @Query("SELECT rawQuery FROM queryHistoryItems")
    fun getAllRawQueries(): List<String>

    @Query("SELECT * FROM queryHistoryItems WHERE isRepeatable = 1")
    fun getRepeatable(): List<QueryHistoryItem>

    @get:Query("SELECT * FROM queryHistoryItems WHERE isRepeatable = 0")
    val nonRepeatable: List<QueryHistoryItem>

    @Query("SELECT COUNT(*) FROM queryHistoryItems")
    fun count(): Int

    /**
     * If the rawQuery already exists, REPLACE deletes the old row and inserts this one, so the old
     * row's stored fields are lost.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: QueryHistoryItem)

    @Insert
    fun insertAll(vararg items: QueryHistoryItem)

    @Update
    fun update(item: QueryHistoryItem)

    @Update
    fun update(items: List<QueryHistoryItem>)

    @Delete
    fun delete(item: QueryHistoryItem)

    @Query("DELETE FROM queryHistoryItems")
    fun deleteAll()

    @Query("SELECT * FROM queryHistoryItems WHERE rawQuery = :rawQuery")
    fun getByQuery(rawQuery: String): QueryHistoryItem?
}
