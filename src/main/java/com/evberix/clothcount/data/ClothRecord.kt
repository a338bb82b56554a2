/*
 * One cloth_record row per counting result; id 0 lets Room assign the key on insert, and the
 * defaults match the column defaults the migrations add.
 */
package com.evberix.clothcount.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cloth_record")
data class ClothRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val imagePath: String,
    val markedPath: String? = null,
    val count: Int,
    val rawCount: Int,
    val createdAt: Long,
    val memo: String = "",
    val channel: String = "",
    val centersJson: String? = null,
    val photoCount: Int = 0
) {
    companion object {
        const val CHANNEL_LOCAL = "local"
        const val CHANNEL_CLOUD = "cloud"
        const val CHANNEL_MIXED = "mixed"
    }
}
