/*
 * Builds the home screen's body as a composable lambda that takes the caller's padding and lays
 * out a header, a quota-gated camera and gallery section, three quick-action cards and a history
 * list. Every dialog is opened only by setting a MutableState flag that the caller owns, so this
 * code writes those flags and the caller shows the dialogs. Data comes in through State values
 * such as credits and records. Reading them inside the lambda ties recomposition to their changes.
 * When the quota is used up, clicks go through requestUpgrade, which picks purchase or login
 * depending on loggedIn.
 */
package com.evberix.clothcount.ui

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evberix.clothcount.data.ClothRecord
import com.evberix.clothcount.network.CloudDetectClient

/**
 * Returns a lambda instead of drawing directly, so the caller can supply PaddingValues. The
 * padding goes on the root Column, and the content keeps clear of whatever the caller reserves.
 * credits.value and records.value are read inside the lambda, not in the function body, so updates
 * reach the composition scope that uses them.
 */
@Composable
internal fun HomeScreenBodyLambda(
    loggedIn: Boolean,
    remainingText: String,
    showLogoutConfirm: MutableState<Boolean>,
    showAuth: MutableState<Boolean>,
    showServerDialog: MutableState<Boolean>,
    viewModel: ClothCountViewModel,
    quotaExhausted: Boolean,
    context: Context,
    onCameraClick: () -> Unit,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    showPurchase: MutableState<Boolean>,
    authHint: MutableState<String?>,
    pendingUpgradeAfterAuth: MutableState<Boolean>,
    galleryLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    credits: State<CloudDetectClient.CreditsInfo?>,
    onInviteClick: () -> Unit,
    onLedgerClick: () -> Unit,
    records: State<List<ClothRecord>>,
    onRecordClick: (ClothRecord) -> Unit,
): @Composable (PaddingValues) -> Unit = { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // ===== 顶部 =====
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // 标题 + 剩余次数，一行排列底部对齐
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.Bottom,
                    ) {
                        // The title and the remaining-count text share a Row with
                        // Alignment.Bottom, so the small text lines up with the bottom of the
                        // large title.
                        Text(
                            "布卷计数",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Spacer(Modifier.width(8.dp))
                        // remainingText comes in already formatted. Nothing here computes or
                        // checks the count.
                        Text(
                            remainingText,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.outline,
                        )
                    }
                    // One flag decides both the action and the look. When logged in, the icon asks
                    // for logout confirmation. When logged out, it opens the auth dialog. The
                    // icon, its content description and its tint switch together.
                    IconButton(onClick = { if (loggedIn) showLogoutConfirm.value = true else showAuth.value = true }) {
                        androidx.compose.material3.Icon(
                            if (loggedIn) Icons.Default.PersonOff else Icons.Default.Person,
                            if (loggedIn) "登出" else "登录",
                            tint = if (loggedIn) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.primary
                        )
                    }
                    // Only raises the flag. The server dialog itself is drawn by the caller.
                    IconButton(onClick = { showServerDialog.value = true }) {
                        androidx.compose.material3.Icon(Icons.Default.Settings, "设置", tint = MaterialTheme.colorScheme.outline)
                    }
                }

                // ===== 操作按钮区 =====
                val rules = viewModel.creditRules
                // The == true comparison turns a null credits value into false. Before credits
                // load, or if loading fails, the daily card acts as not claimable.
                val claimable = credits.value?.canClaim == true
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // 主操作：相机 + 选图
                    Button(
                        onClick = {
                            if (quotaExhausted) {
                                // The quota check runs before the camera permission check. An
                                // exhausted user is sent to upgrade or login and never sees the
                                // permission prompt. return@Button leaves only this click lambda.
                                requestUpgrade(loggedIn, showPurchase, authHint, pendingUpgradeAfterAuth, showAuth, "识别次数已用完，登录后可每日领取、邀请好友或购买")
                                return@Button
                            }
                            if (checkCameraPermission(context)) onCameraClick()
                            else permissionLauncher.launch(Manifest.permission.CAMERA)
                        },
                        modifier = Modifier
                            .fillMaxWidth().height(120.dp),
                        shape = RoundedCornerShape(20.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                        ),
                    ) {
                        androidx.compose.material3.Icon(
                            Icons.Default.CameraAlt,
                            null,
                            modifier = Modifier.size(40.dp),
                        )
                        Spacer(Modifier.height(6.dp))
                        Text("拍照识别", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                        Text(
                            "实时扫描盘点",
                            style = MaterialTheme.typography.bodySmall,
                            color = Color.White.copy(alpha = 0.6f),
                        )
                    }
                    // The gallery path uses the same quota gate as the camera. It does no
                    // permission check. The launcher's result type is a list of Uris, filtered
                    // here by the image MIME pattern.
                    OutlinedButton(
                        onClick = {
                            if (quotaExhausted) {
                                // Same hint and same routing as the camera button. Both go through
                                // requestUpgrade, so login-then-upgrade behaves the same from
                                // either entry point.
                                requestUpgrade(loggedIn, showPurchase, authHint, pendingUpgradeAfterAuth, showAuth, "识别次数已用完，登录后可每日领取、邀请好友或购买")
                                return@OutlinedButton
                            }
                            galleryLauncher.launch("image/*")
                        },
                        modifier = Modifier
                            .fillMaxWidth().height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                    ) {
                        androidx.compose.material3.Icon(
                            Icons.Default.PhotoLibrary,
                            null,
                            modifier = Modifier.size(20.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("相册", style = MaterialTheme.typography.titleSmall)
                    }

                    // 次级操作：领取次数、邀请好友、次数明细
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // 每日领取
                        QuickActionCard(
                            icon = Icons.Default.CardGiftcard,
                            title = "每日领取",
                            subtitle = when {
                                // The when branches are checked in order, and being logged out
                                // wins. For example, loggedIn true with credits still null gives
                                // claimable false and shows the tomorrow text, not the
                                // +dailyClaimAmount text.
                                !loggedIn -> "登录后可领"
                                claimable -> "可领 +${rules.dailyClaimAmount} 次"
                                else -> "明日可领"
                            },
                            highlighted = loggedIn && claimable,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                if (loggedIn) {
                                    // The click is not blocked when claimable is false. Deciding
                                    // whether a claim is allowed is left to the view model.
                                    viewModel.claimDaily()
                                } else {
                                    // The hint is set before showAuth so the dialog can show why
                                    // login is needed. Unlike requestUpgrade, this path leaves
                                    // pendingUpgradeAfterAuth untouched, so logging in from here
                                    // does not lead on to the purchase flow.
                                    authHint.value = "登录后每天可领取 ${rules.dailyClaimAmount} 次识别"
                                    showAuth.value = true
                                }
                            },
                        )

                        // 邀请好友
                        QuickActionCard(
                            icon = Icons.Default.Group,
                            title = "邀请好友",
                            subtitle = "+${rules.shareReward} 次/人",
                            highlighted = false,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                if (loggedIn) onInviteClick()
                                else {
                                    // Same hint-then-auth pattern as the daily card. Invites are
                                    // handed to onInviteClick only for logged-in users.
                                    authHint.value = "登录后可邀请好友获得识别次数"
                                    showAuth.value = true
                                }
                            },
                        )

                        // 次数明细
                        QuickActionCard(
                            icon = Icons.Default.ReceiptLong,
                            title = "次数明细",
                            subtitle = "收支记录",
                            highlighted = false,
                            modifier = Modifier.weight(1f),
                            onClick = {
                                if (loggedIn) onLedgerClick()
                                else {
                                    // The ledger is opened through onLedgerClick only when logged
                                    // in. Otherwise a hint is set and the auth dialog is raised.
                                    authHint.value = "登录后可查看次数明细"
                                    showAuth.value = true
                                }
                            },
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))
                Text(
                    "历史记录",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 20.dp),
                )

                // Both the empty placeholder and the list use weight(1f), so either one fills the
                // height left under the fixed header and action area.
                if (records.value.isEmpty()) {
                    Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("还没有记录", color = Color.Gray, fontSize = 14.sp)
                            Text("拍照或选图开始计数", color = Color.Gray, fontSize = 12.sp)
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying by id keeps each row's state with its record when the list
                        // changes order or shrinks. Compose rejects duplicate keys, so record ids
                        // must be unique within the list. Each row also gets the full list.
                        items(records.value, key = { it.id }) { record ->
                            HomeScreenRecordItem(records.value, onRecordClick, viewModel, record)
                        }
                    }
                }
            }
}

/**
 * Decides where a user with no quota goes. A logged-in user gets the purchase dialog directly. A
 * logged-out user gets the given hint and the auth dialog, plus pendingUpgradeAfterAuth set to
 * true, which asks whoever handles a successful login to continue to purchase. The function only
 * writes state. Every flag is set to true and nothing is reset here, so clearing them is left to
 * the dialogs' owners.
 */
internal fun requestUpgrade(
    loggedIn: Boolean,
    showPurchase: MutableState<Boolean>,
    authHint: MutableState<String?>,
    pendingUpgradeAfterAuth: MutableState<Boolean>,
    showAuth: MutableState<Boolean>,
    hint: String,
) {
    if (loggedIn) showPurchase.value = true
    else {
        // The hint is written before showAuth is raised. The auth dialog then already has the
        // message when it appears.
        authHint.value = hint
        // This marks that the login was started for an upgrade. The daily-claim, invite and ledger
        // paths do not set it.
        pendingUpgradeAfterAuth.value = true
        showAuth.value = true
    }
}
