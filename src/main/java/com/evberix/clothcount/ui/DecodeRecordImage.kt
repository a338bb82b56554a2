package com.evberix.clothcount.ui

import android.graphics.Bitmap
import com.evberix.clothcount.data.ClothRecord

/**
 * 从历史记录中读取原图，并按默认采样尺寸解码为 [Bitmap]。
 */
internal fun ClothCountViewModel.decodeRecordImage(record: ClothRecord): Bitmap? =
    decodeSampledFile(record.imagePath)
