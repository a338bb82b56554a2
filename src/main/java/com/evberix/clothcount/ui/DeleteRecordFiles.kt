/*
 * Deletes a record's image file and its optional marked file, but reports only the marked file's
 * result.
 */
package com.evberix.clothcount.ui

import com.evberix.clothcount.data.ClothRecord

import java.io.File

/** 删除记录的本地文件；返回标注图的删除结果（无标注图时为 null）。 */
suspend fun deleteRecordFiles(rec: ClothRecord): Boolean? {
    File(rec.imagePath).delete()
    return rec.markedPath?.let { File(it).delete() }
}
