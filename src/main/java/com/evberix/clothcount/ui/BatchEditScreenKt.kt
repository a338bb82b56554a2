package com.evberix.clothcount.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is a stateless composable built once and reused, so screens can pass it as a slot
 * without allocating a new lambda per recomposition.
 */
object `ComposableSingletons$BatchEditScreenKt` {
    internal val lambda_1: @Composable () -> Unit = {
        Text(text = "调整批量图片")
    }

    internal val lambda_2: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * The RowScope receiver lets this fill a button's content row; icon is 18dp with a 6dp gap
     * before the label.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        Text("相册添加")
    }

    internal val lambda_4: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.PhotoCamera, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        Text("继续拍照")
    }

    internal val lambda_5: @Composable RowScope.() -> Unit = {
        Text(text = "开始识别", fontSize = 16.sp)
    }
}
