/*
 * Draws the invite instructions as one padded, full-width block: a small heading, three numbered
 * steps through InviteStep and a gray closing note. Only step three uses the passed credit rules.
 */
package com.evberix.clothcount.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.evberix.clothcount.network.CloudDetectClient

@Composable
internal fun ColumnScope.InviteScreenRulesColumn(rules: CloudDetectClient.CreditRules) {
    // The padding comes after fillMaxWidth, so the 18 dp inset sits inside the full width instead
    // of adding to it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("怎么邀请？", style = MaterialTheme.typography.titleSmall)
        InviteStep("1", "点上方「分享给好友」，文案里已带上邀请码和安装包下载地址")
        InviteStep("2", "好友注册时填写你的邀请码")
        // Both counts are inserted as they stand. If the rules hold registerGift 5 and shareReward
        // 3, the friend gets 5 and the inviter 3.
        InviteStep("3", "好友注册成功即送 ${rules.registerGift} 次，你获得 ${rules.shareReward} 次识别，人数不限")
        // This fixed note says credits never expire and each recognition costs one.
        Text("次数长期有效，识别一次扣 1 次。", color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
}
