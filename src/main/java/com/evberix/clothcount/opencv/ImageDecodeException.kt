package com.evberix.clothcount.opencv

import java.io.IOException

/** 严格模式下图片读取或解码失败时抛出，避免静默使用占位图。 */
class ImageDecodeException(message: String) : IOException(message)
