package com.evberix.clothcount.ui

import com.evberix.clothcount.data.ClothRecord
import java.io.File

/**
 * 删除指定 [ClothRecord.markedPath] 对应的标记图文件。
 *
 * 这个函数只负责文件层面的清理，不直接修改 ViewModel 状态。
 */
internal fun deleteMarkedFile(record: ClothRecord): Result<Boolean> =
    runCatching {
        // A missing or undeleted file gives success(false), not a failure.
        File(record.markedPath).delete()
    }
