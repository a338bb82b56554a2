/*
 * Defines the Room database holding cloth_record at schema version 4 and hands out one shared
 * instance, built with migrations that bring older files forward one added column at a time.
 */
package com.evberix.clothcount.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ClothRecord::class], version = 4, exportSchema = false)
abstract class ClothCountDatabase : RoomDatabase() {
    abstract fun clothRecordDao(): ClothRecordDao

    companion object {
        /**
         * Volatile so a thread reading outside the lock sees an instance published by another
         * thread.
         */
        @Volatile
        private var INSTANCE: ClothCountDatabase? = null

        internal val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cloth_record ADD COLUMN channel TEXT NOT NULL DEFAULT ''")
            }
        }

        internal val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cloth_record ADD COLUMN centersJson TEXT")
            }
        }

        internal val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE cloth_record ADD COLUMN photoCount INTEGER NOT NULL DEFAULT 0")
            }
        }

        fun getInstance(context: Context): ClothCountDatabase {
            // The second null check inside the lock stops two threads that both missed the first
            // check from each building a database.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        ClothCountDatabase::class.java,
                        "cloth_count.db"
                    ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build()
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
