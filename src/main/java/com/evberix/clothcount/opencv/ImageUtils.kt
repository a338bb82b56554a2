/*
 * Loads photos into bitmaps from content URIs or byte arrays and saves results to app storage or
 * the device's image collection. Both loaders read only the bounds first, then use
 * computeSampleSize to pick a power-of-two sample size that brings the longest side to maxDim or
 * below, decode in ARGB_8888 and rotate: URI images by their EXIF orientation, byte images by an
 * angle the caller gives. A failed decode goes to onDecodeFailure, which, depending on strict,
 * throws ImageDecodeException or returns a 1×1 bitmap. The URI path opens the stream three times:
 * for bounds, for pixels and for EXIF.
 */
package com.evberix.clothcount.opencv

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream

/**
 * 图像加载与预处理工具
 */
object ImageUtils {
    
    /**
     * 从 URI 加载 Bitmap，支持降采样和自动旋转
     * @param context 应用上下文
     * @param uri 图片 URI
     * @param strict 为 true 时解码失败抛出 [ImageDecodeException]，否则返回占位图
     * @param maxDim 最大边长限制（像素），防止 OOM
     */
    fun loadBitmapFromUri(
        context: Context, 
        uri: Uri,
        strict: Boolean = false,
        maxDim: Int = 2048
    ): Bitmap {
        // 先获取图片尺寸
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream is null or the bounds can't be read, width and height are not positive,
        // and computeSampleSize then returns 1.
        context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
        
        val width = opts.outWidth
        val height = opts.outHeight
        
        // 计算 inSampleSize（2 的幂次）
        val sampleSize = computeSampleSize(width, height, maxDim)
        
        // 实际解码
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        
        // A null stream and a null decode both end in onDecodeFailure.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, decodeOpts)
        } ?: return onDecodeFailure(strict, "无法读取图片：$uri")
        
        // 读取 EXIF 旋转信息
        val rotated = getExifRotation(context, uri)
        // Rotation produces a new bitmap; 0 means no rotation tag or unreadable EXIF.
        return if (rotated != 0f) rotateBitmap(bitmap, rotated) else bitmap
    }
    
    /**
     * 从字节数组加载 Bitmap
     */
    fun loadBitmapFromBytes(
        bytes: ByteArray,
        rotationDegrees: Int = 0,
        maxDim: Int = 0,
        strict: Boolean = false
    ): Bitmap {
        // maxDim 0 (the default) decodes at full resolution.
        val bitmap = decodeSampledFromBytes(bytes, maxDim)
            ?: return onDecodeFailure(strict, "${bytes.size} 字节")
        return if (rotationDegrees != 0) rotateBitmap(bitmap, rotationDegrees.toFloat()) else bitmap
    }

    /**
     * Typed as Bitmap so callers can use it directly after an elvis return.
     */
    internal fun onDecodeFailure(strict: Boolean, detail: String): Bitmap =
        if (strict) throw ImageDecodeException("图片读取或解码失败：$detail") else emptyBitmap()

    private fun decodeSampledFromBytes(bytes: ByteArray, maxDim: Int): Bitmap? {
        if (maxDim <= 0) return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val decodeOpts = BitmapFactory.Options().apply {
            inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight, maxDim)
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, decodeOpts)
    }
    
    /**
     * 读取 EXIF 方向信息
     */
    internal fun getExifRotation(context: Context, uri: Uri): Float {
        return try {
            context.contentResolver.openInputStream(uri)?.use { stream ->
                val exif = ExifInterface(stream)
                // Only the three pure rotations map to an angle; all other orientation values give
                // 0.
                when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            } ?: 0f
        } catch (e: Exception) {
            // Any failure while reading EXIF falls back to no rotation, so the image is kept as
            // decoded.
            0f
        }
    }
    
    private fun rotateBitmap(src: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix().apply { postRotate(degrees) }
        // With filter=true the result is smoothed; for 90 and 270 degrees its width and height are
        // swapped.
        return Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, true)
    }
    
    /**
     * 创建空 Bitmap（用于错误兜底）
     */
    private fun emptyBitmap(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    
    /**
     * Halves the longest side until it is ≤ maxDim: 4000×3000 with maxDim 2048 goes 4000→2000, so
     * the sample size is 2 and the decode is about 2000×1500.
     */
    private fun computeSampleSize(width: Int, height: Int, maxDim: Int): Int {
        var sampleSize = 1
        if (width > 0 && height > 0) {
            val maxSide = maxOf(width, height)
            var side = maxSide
            while (side > maxDim) {
                side /= 2
                sampleSize *= 2
            }
        }
        return sampleSize
    }
    
    /**
     * 保存图片到应用内部存储（记录用）
     */
    fun saveToInternal(context: Context, bitmap: Bitmap, filename: String): String {
        // Saved under a records subfolder of the app's private files folder.
        val dir = File(context.filesDir, "records")
        if (!dir.exists()) dir.mkdirs()
        
        val file = File(dir, filename)
        // Overwrites any file of the same name at JPEG quality 90; I/O errors are not caught here.
        FileOutputStream(file).use { 
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        return file.absolutePath
    }
    
    /**
     * 保存图片到系统相册
     * @param context 应用上下文
     * @param bitmap 要保存的图片
     * @param filename 文件名
     * @return 保存后的 URI，失败返回 null
     */
    fun saveToGallery(context: Context, bitmap: Bitmap, filename: String): Uri? {
        return try {
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android Q on; older versions use the collection's
                // default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/布卷计数")
                }
            }
            // A failed insert returns null without writing anything.
            val uri = context.contentResolver.insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                contentValues
            ) ?: return null
            context.contentResolver.openOutputStream(uri)?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            uri
        } catch (e: Exception) {
            // Any exception is printed and turned into a null result.
            e.printStackTrace()
            null
        }
    }
}
