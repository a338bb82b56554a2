/*
 * Suspend queries and writes for cloth_record, so they can only be called from coroutines; the
 * full list comes back newest first.
 */
package com.evberix.clothcount.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface ClothRecordDao {
    /**
     * Returns the generated row id, while the record passed in keeps its id of 0.
     */
    @Insert
    suspend fun insert(record: ClothRecord): Long

    @Query("SELECT * FROM cloth_record ORDER BY createdAt DESC")
    suspend fun getAllRecords(): List<ClothRecord>

    @Query("SELECT * FROM cloth_record WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ClothRecord?

    @Update
    suspend fun update(record: ClothRecord)

    @Query("DELETE FROM cloth_record WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Delete
    suspend fun delete(record: ClothRecord)
}
