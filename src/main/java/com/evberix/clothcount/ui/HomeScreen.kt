package com.evberix.clothcount.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.evberix.clothcount.account.PhoneUtils
import com.evberix.clothcount.data.ClothRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 已登录时账号图标的颜色。 */
internal val LoggedInTint = Color(0xFF2E7D32)

internal fun checkCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

internal fun formatRecordTime(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

/** 首页：Scaffold 主体见 [HomeScreenBodyLambda]，各弹窗由其中的开关状态打开。 */
@Composable
fun HomeScreen(
    model: ClothCountViewModel,
    onCameraFromHome: () -> Unit,
    onPickUris: (List<Uri>) -> Unit,
    onOpenRecord: (ClothRecord) -> Unit,
    onOpenInvite: () -> Unit,
    onOpenLedger: () -> Unit,
) {
    val context = LocalContext.current
    val loggedIn by model.isLoggedIn.collectAsState()
    val quota by model.quota.collectAsState()
    val quotaBlocked by model.quotaBlocked.collectAsState()
    val claimMessage by model.claimMessage.collectAsState()
    val credits = model.credits.collectAsState()
    val records = model.records.collectAsState()
    val showLogoutConfirm = remember { mutableStateOf(false) }
    val showAuth = remember { mutableStateOf(false) }
    val showServerDialog = remember { mutableStateOf(false) }
    val showPurchase = remember { mutableStateOf(false) }
    val authHint = remember { mutableStateOf<String?>(null) }
    val pendingUpgradeAfterAuth = remember { mutableStateOf(false) }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) onCameraFromHome()
        else Toast.makeText(context, "需要相机权限才能拍照", Toast.LENGTH_SHORT).show()
    }
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) onPickUris(uris)
    }
    val remaining = quota?.remaining
    val remainingText = when {
        remaining == null -> ""
        loggedIn -> "剩余 $remaining 次"
        else -> "今日剩余 $remaining 次"
    }

    // 识别被次数拦截后回到首页：走升级路径（用户购买，游客登录）。
    LaunchedEffect(quotaBlocked) {
        if (quotaBlocked) {
            model.clearQuotaBlocked()
            requestUpgrade(loggedIn, showPurchase, authHint, pendingUpgradeAfterAuth, showAuth, "识别次数已用完，登录后可每日领取、邀请好友或购买")
        }
    }
    LaunchedEffect(loggedIn) {
        if (loggedIn) {
            showAuth.value = false
            authHint.value = null
            if (pendingUpgradeAfterAuth.value) {
                pendingUpgradeAfterAuth.value = false
                showPurchase.value = true
            }
        }
    }
    LaunchedEffect(claimMessage) {
        claimMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.clearClaimMessage()
        }
    }

    Scaffold(
        content = HomeScreenBodyLambda(
            loggedIn, remainingText, showLogoutConfirm, showAuth, showServerDialog, model,
            remaining != null && remaining <= 0, context, onCameraFromHome, permissionLauncher,
            showPurchase, authHint, pendingUpgradeAfterAuth, galleryLauncher, credits,
            onOpenInvite, onOpenLedger, records, onOpenRecord,
        )
    )

    if (showAuth.value) {
        AuthDialog(model, authHint.value) {
            showAuth.value = false
            authHint.value = null
            pendingUpgradeAfterAuth.value = false
            model.clearAuthMessage()
        }
    }
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            icon = { LoggedInIcon(true).Content() },
            title = { Text("退出登录") },
            text = { Text("确定退出当前账号？") },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutConfirm.value = false
                    model.logout()
                    model.refreshAccount()
                }) { Text("退出") }
            },
            dismissButton = { TextButton(onClick = { showLogoutConfirm.value = false }) { Text("取消") } },
        )
    }
    if (showServerDialog.value) {
        ServerDialog(model.serverUrl.value, onDismiss = { showServerDialog.value = false }) { url ->
            model.setServerUrl(url.trim())
            model.refreshAccount()
        }
    }
    if (showPurchase.value) {
        PurchaseDialog(model) {
            showPurchase.value = false
            model.clearPayMessage()
        }
    }
}

/** 登录 / 注册弹窗：确认键登录，注册与取消见 [AuthDialogButtons]。 */
@Composable
private fun AuthDialog(model: ClothCountViewModel, hint: String?, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val busy = model.authBusy.collectAsState()
    val message by model.authMessage.collectAsState()
    val phone = remember { mutableStateOf(PhoneUtils.readLocalNumber(context) ?: "") }
    val password = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = { LoggedInIcon(false).Content() },
        title = { Text("登录 / 注册") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                hint?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
                OutlinedTextField(
                    phone.value, { phone.value = it }, label = { Text("手机号") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
                OutlinedTextField(
                    password.value, { password.value = it }, label = { Text("密码") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(inviteCode.value, { inviteCode.value = it }, label = { Text("邀请码（注册选填）") }, singleLine = true)
                message?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { model.login(phone.value, password.value) },
                enabled = !busy.value,
            ) { Text("登录") }
        },
        dismissButton = { AuthDialogButtons(onDismiss, busy, phone, password, model, inviteCode).Content() },
    )
}

@Composable
private fun ServerDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var url by remember { mutableStateOf(current) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("服务器地址") },
        text = { OutlinedTextField(url, { url = it }, label = { Text("地址") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onSave(url); onDismiss() }, enabled = url.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 购买次数：列出服务端档位，点选即下单并调起微信支付。 */
@Composable
private fun PurchaseDialog(model: ClothCountViewModel, onDismiss: () -> Unit) {
    val tiers by model.pricingTiers.collectAsState()
    val busy by model.payBusy.collectAsState()
    val message by model.payMessage.collectAsState()
    val success by model.paySuccess.collectAsState()
    LaunchedEffect(Unit) { model.loadPricing() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("购买识别次数") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (tiers.isEmpty()) Text("正在加载套餐…", color = Color.Gray)
                tiers.forEach { tier ->
                    OutlinedButton(onClick = { model.purchase(tier) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                        TierCreditsText(tier).Content()
                    }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                message?.let {
                    Text(it, color = if (success) LoggedInTint else Color.Gray, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(if (success) "完成" else "关闭") } },
    )
}

@Composable
internal fun QuickActionCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = modifier,
        colors = CardDefaults.cardColors(
            containerColor = if (highlighted) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(icon, null, tint = if (highlighted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(4.dp))
            Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = if (highlighted) MaterialTheme.colorScheme.primary else Color.Gray)
        }
    }
}

/** 历史列表的一行，交给 [ItemsContent] 绑定点击与删除。 */
@Composable
internal fun LazyItemScope.HomeScreenRecordItem(
    records: List<ClothRecord>,
    onRecordClick: (ClothRecord) -> Unit,
    viewModel: ClothCountViewModel,
    record: ClothRecord,
) {
    ItemsContent(records, onRecordClick, viewModel).Content(this, records.indexOf(record))
}

@Composable
internal fun RecordItem(record: ClothRecord, onClick: () -> Unit, onDelete: () -> Unit) {
    val thumb by produceState<Bitmap?>(null, record.imagePath) { value = record.recordItemThumbnail() }
    var confirmDelete by remember { mutableStateOf(false) }
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
            ) {
                thumb?.let { Image(it.asImageBitmap(), "缩略图", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${record.count} 卷", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(formatRecordTime(record.createdAt), color = Color.Gray, style = MaterialTheme.typography.bodySmall)
                if (record.memo.isNotBlank()) {
                    Text(record.memo, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
            }
            IconButton(onClick = { confirmDelete = true }) { Icon(Icons.Default.Delete, "删除记录", tint = Color.Gray) }
        }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("删除记录") },
            text = { Text("删除后图片一并清除，无法恢复。") },
            confirmButton = { TextButton(onClick = { confirmDelete = false; onDelete() }) { Text("删除") } },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("取消") } },
        )
    }
}
