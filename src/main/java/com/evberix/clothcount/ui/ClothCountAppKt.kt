package com.evberix.clothcount.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Button labels in RowScope for the result dialog's actions.
 */
object `ComposableSingletons$ClothCountAppKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = {
        Text("复制")
    }

    internal val lambda_2: @Composable RowScope.() -> Unit = {
        Text("存到下载")
    }

    internal val lambda_3: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }
}
