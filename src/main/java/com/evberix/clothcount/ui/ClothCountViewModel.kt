/*
 * Drives the cloth-counting screens. It turns a camera frame or a picked image into a bitmap, runs
 * circle detection (cloud first, with an on-device fallback), lets the user edit the detected
 * markers, and persists results through ClothRecordDao plus JPEG files in filesDir. UI state lives
 * in private MutableStateFlows exposed read-only, and most work runs in viewModelScope coroutines
 * that hop to Dispatchers.IO for decoding, file and network calls. Two marker editors share the
 * class: the live result (_detectedCenters, with originalCenters as its undo snapshot) and a
 * stored record opened by loadRecord (_viewingCenters, with _originalViewingCenters as its
 * snapshot). Credits, daily claims, the ledger, login and paid top-ups call the server at
 * serverUrl with the token kept by AccountManager, and payment results arrive through
 * WxPayResultBus.
 */
package com.evberix.clothcount.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.evberix.clothcount.BootLog
import com.evberix.clothcount.account.AccountManager
import com.evberix.clothcount.data.ClothCountDatabase
import com.evberix.clothcount.data.ClothRecord
import com.evberix.clothcount.data.ClothRecordDao
import com.evberix.clothcount.data.annotationsChanged
import com.evberix.clothcount.data.parseCenters
import com.evberix.clothcount.data.restoreCentersSnapshot
import com.evberix.clothcount.data.serializeCenters
import com.evberix.clothcount.network.CloudDetectClient
import com.evberix.clothcount.opencv.BatchCollage
import com.evberix.clothcount.opencv.ClothCircleDetector
import com.evberix.clothcount.opencv.ClothMarkerPainter
import com.evberix.clothcount.opencv.ImageUtils
import com.evberix.clothcount.pay.PayClient
import com.evberix.clothcount.pay.WxPayManager
import com.evberix.clothcount.pay.WxPayResultBus
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.opencv.core.Point
import java.io.File
import kotlin.math.max

/**
 * 布料计数的核心 ViewModel：识别、标注、保存、历史记录、账号与支付。
 *
 * 状态都以 StateFlow 暴露，UI 侧用 collectAsState 订阅。持有的 [Context]
 * 必须是 application 级别的，避免随 Activity 生命周期泄漏。
 */
class ClothCountViewModel(
    internal val app: Context
) : ViewModel() {

    /**
     * creditRules returns DEFAULT_CREDIT_RULES while _credits is still null, that is, before any
     * fetchCredits or claim response has been applied.
     */
    companion object {
        /** credits 尚未加载前的兜底规则。 */
        val DEFAULT_CREDIT_RULES = CloudDetectClient.CreditRules(10, 5, 10, 10)
    }

    /**
     * Every launch in this class passes this handler, so an exception inside those coroutines is
     * logged under the ClothCount tag instead of crashing the app. The coroutine still stops where
     * it threw, so steps after that point do not run.
     */
    private val errHandler = CoroutineExceptionHandler { _, e ->
        Log.e("ClothCount", "协程异常（已兜底，不崩溃）", e)
    }
    /**
     * Obtained from ClothCountDatabase.getInstance. It backs both the history list and the record
     * viewer.
     */
    internal val dao: ClothRecordDao =
        ClothCountDatabase.getInstance(app).clothRecordDao()
    /**
     * In this class the preferences file holds only the server_url key. setServerUrl writes it,
     * and _serverUrl reads it once at construction.
     */
    private val prefs = app.getSharedPreferences("cloth_settings", Context.MODE_PRIVATE)

    // ── 历史记录 ────────────────────────────────────────────────────
    private val _records = MutableStateFlow<List<ClothRecord>>(emptyList())
    /**
     * refreshRecords replaces this list wholesale. The insert, update and delete paths here call
     * refreshRecords afterwards.
     */
    val records: StateFlow<List<ClothRecord>> = _records.asStateFlow()

    // ── 识别结果 ────────────────────────────────────────────────────
    private val _isRecognizing = MutableStateFlow(false)
    /**
     * Set to true by the recognize entry points and set back to false by runDetection on the
     * quota, cloud and local paths.
     */
    val isRecognizing: StateFlow<Boolean> = _isRecognizing.asStateFlow()

    private val _recognizedImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds the bitmap that detection actually ran on, which may be the masked copy from
     * recognizeRegion. Marker coordinates are in its pixel space. saveCurrent and addManualMarker
     * do nothing while it is null.
     */
    val recognizedImage: StateFlow<Bitmap?> = _recognizedImage.asStateFlow()

    internal val _detectedCenters = MutableStateFlow<List<Point>>(emptyList())
    /**
     * Kept in the order that sortIntoRows returns. _detectedRadii is index-aligned with it.
     */
    val detectedCenters: StateFlow<List<Point>> = _detectedCenters.asStateFlow()

    internal val _detectedRadii = MutableStateFlow<List<Double>>(emptyList())
    val detectedRadii: StateFlow<List<Double>> = _detectedRadii.asStateFlow()

    internal val _currentCount = MutableStateFlow(0)
    /**
     * Updated after every edit. On the cloud path it equals centers.size; on the local path it is
     * the count reported by detectBitmap.
     */
    val currentCount: StateFlow<Int> = _currentCount.asStateFlow()

    /** 最近一次识别走的通道："cloud"（云端识别）| "local"（本地兜底）| ""（尚未识别）。 */
    internal val _recognizeChannel = MutableStateFlow("")
    val recognizeChannel: StateFlow<String> = _recognizeChannel.asStateFlow()

    /** 识别次数用尽时的拦截信号，UI 据此展示拦截提示。 */
    internal val _quotaBlocked = MutableStateFlow(false)
    val quotaBlocked: StateFlow<Boolean> = _quotaBlocked.asStateFlow()

    /**
     * The UI calls this after showing the quota prompt. runDetection also clears the flag at the
     * start of each run.
     */
    fun clearQuotaBlocked() { _quotaBlocked.value = false }

    // ── 云端识别 ────────────────────────────────────────────────────

    /** 服务器地址，可修改并持久化到 prefs。 */
    internal val _serverUrl = MutableStateFlow(prefs.getString("server_url", "http://cloth-server.example:8500") ?: "http://cloth-server.example:8500")
    /**
     * The stored value is read once, when the ViewModel is built. Each network call reads the
     * current value at call time, so a change applies from the next request.
     */
    val serverUrl: StateFlow<String> = _serverUrl.asStateFlow()

    /**
     * Snapshot of the last detection result, together with originalRadii. clearManualEdits
     * restores it, and resetCurrent empties it.
     */
    private var originalCenters: List<Point> = emptyList()
    private var originalRadii: List<Double> = emptyList()

    /**
     * The in-memory value changes immediately. apply() then persists the preference without
     * blocking.
     */
    fun setServerUrl(url: String) {
        _serverUrl.value = url
        prefs.edit().putString("server_url", url).apply()
    }

    /** 登录凭证，读写均经 AccountManager；置空即清除登录信息。 */
    private var authToken: String
        get() = AccountManager.token(app) ?: ""
        set(v) {
            // A blank value clears the stored login entirely. A non-blank value is saved with the
            // phone already stored, so assigning a token never changes the phone. The getter
            // returns an empty string when there is no token, so callers test isBlank or isEmpty.
            if (v.isBlank()) AccountManager.clear(app) else AccountManager.saveLogin(app, v, AccountManager.phone(app) ?: "")
        }

    /** 当前登录手机号；未登录为 null。 */
    private val _phone = MutableStateFlow<String?>(AccountManager.phone(app))
    /**
     * Set by auth, filled in by refreshAccountNow when null, and cleared by logout or an
     * unauthorized refresh. isLoggedIn is derived from it.
     */
    val phone: StateFlow<String?> = _phone.asStateFlow()

    /** 当前是否已登录（由 phone 流派生）。 */
    val isLoggedIn: StateFlow<Boolean> = _phone
        .map { it != null }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), _phone.value != null)

    /**
     * Computed by applyCredits from a credits payload, or set directly from a quota object
     * returned by detect, auth or a quota error. Logout clears it to null.
     */
    private val _quota = MutableStateFlow<CloudDetectClient.QuotaInfo?>(null)
    val quota: StateFlow<CloudDetectClient.QuotaInfo?> = _quota.asStateFlow()

    /** 服务端下发的次数信息。 */
    private val _credits = MutableStateFlow<CloudDetectClient.CreditsInfo?>(null)
    val credits: StateFlow<CloudDetectClient.CreditsInfo?> = _credits.asStateFlow()

    /** 次数规则；credits 没拉到前用兜底值。 */
    val creditRules: CloudDetectClient.CreditRules
        get() = _credits.value?.rules ?: DEFAULT_CREDIT_RULES

    /**
     * True only while a login or register request is in flight.
     */
    private val _authBusy = MutableStateFlow(false)
    val authBusy: StateFlow<Boolean> = _authBusy.asStateFlow()

    private val _authMessage = MutableStateFlow<String?>(null)
    val authMessage: StateFlow<String?> = _authMessage.asStateFlow()

    // ── 待识别图片（先拍取 / 待框选 / 再点识别）───────────────────────
    private val _pendingImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Holds a single image waiting for region selection. prepareFromUri, prepareFromBytes and the
     * first addCapture fill it. A second capture, album picks and runBatch clear it, which moves
     * the UI to the batch list.
     */
    val pendingImage: StateFlow<Bitmap?> = _pendingImage.asStateFlow()

    // ── 批量采集：先收集多帧/多图，再合图识别 ──────────────────────
    val maxBatchSize = 4
    /**
     * Batch queue, capped at maxBatchSize by addCapture and appendPendingFromUris. Each item's id
     * is the key that removePending and movePending look up.
     */
    private val _pendingList = MutableStateFlow<List<BatchItem>>(emptyList())
    val pendingList: StateFlow<List<BatchItem>> = _pendingList.asStateFlow()

    /** 当前待合图张数（列表随采集/移除/重排而更新，角标订阅它）。 */
    val captureCount: StateFlow<Int> = _pendingList
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * runBatch resets this progress state before it launches; the internal flows are updated by
     * runBatchLoop.
     */
    internal val _batchBusy = MutableStateFlow(false)
    val batchBusy: StateFlow<Boolean> = _batchBusy.asStateFlow()
    private val _batchTotal = MutableStateFlow(0)
    val batchTotal: StateFlow<Int> = _batchTotal.asStateFlow()
    internal val _batchDone = MutableStateFlow(0)
    val batchDone: StateFlow<Int> = _batchDone.asStateFlow()
    internal val _batchMessage = MutableStateFlow<String?>(null)
    val batchMessage: StateFlow<String?> = _batchMessage.asStateFlow()
    internal val _batchTotalCount = MutableStateFlow(0)
    val batchTotalCount: StateFlow<Int> = _batchTotalCount.asStateFlow()
    internal val _batchRecordId = MutableStateFlow<Long?>(null)
    val batchRecordId: StateFlow<Long?> = _batchRecordId.asStateFlow()

    // ── 查看旧记录 ──────────────────────────────────────────────────
    private val _viewingImage = MutableStateFlow<Bitmap?>(null)
    /**
     * Null while a record is loading, or when its file could not be decoded, in which case
     * _viewingError is set instead.
     */
    val viewingImage: StateFlow<Bitmap?> = _viewingImage.asStateFlow()
    private val _viewingCount = MutableStateFlow(0)
    val viewingCount: StateFlow<Int> = _viewingCount.asStateFlow()
    private val _viewingTime = MutableStateFlow(0L)
    val viewingTime: StateFlow<Long> = _viewingTime.asStateFlow()
    private val _viewingChannel = MutableStateFlow("")
    val viewingChannel: StateFlow<String> = _viewingChannel.asStateFlow()
    /** 查看记录对应的照片数。 */
    private val _viewingPhotoCount = MutableStateFlow(0)
    val viewingPhotoCount: StateFlow<Int> = _viewingPhotoCount.asStateFlow()
    /**
     * Non-null while a record is open. addViewingMarker, restoreViewing, saveViewingEdits,
     * completeViewing and saveViewingToGallery return early when it is null.
     */
    private val _viewingRecordId = MutableStateFlow<Long?>(null)
    val viewingRecordId: StateFlow<Long?> = _viewingRecordId.asStateFlow()
    private val _viewingError = MutableStateFlow<String?>(null)
    val viewingError: StateFlow<String?> = _viewingError.asStateFlow()

    // ── 记录预览编辑器 ────────────────────────────────────────────────
    /** 查看记录的标注中心。 */
    internal val _viewingCenters = MutableStateFlow<List<Point>>(emptyList())
    val viewingCenters: StateFlow<List<Point>> = _viewingCenters.asStateFlow()
    /** 与 [_viewingCenters] 同序的半径。 */
    internal val _viewingRadii = MutableStateFlow<List<Double>>(emptyList())
    val viewingRadii: StateFlow<List<Double>> = _viewingRadii.asStateFlow()
    /** 载入或保存时记录是否带标注。 */
    private val _hasOriginalMarkers = MutableStateFlow(false)
    val hasOriginalMarkers: StateFlow<Boolean> = _hasOriginalMarkers.asStateFlow()
    /** 该条记录的备注。 */
    private val _viewingRemark = MutableStateFlow("")
    val remark: StateFlow<String> = _viewingRemark.asStateFlow()
    /** 完成查看时标注上传中。 */
    private val _viewingUploading = MutableStateFlow(false)
    val viewingUploading: StateFlow<Boolean> = _viewingUploading.asStateFlow()
    /** 上传的结果提示（无改动不上传 / 成功 / 失败）。 */
    private val _viewingUploadResult = MutableStateFlow<String?>(null)
    val viewingUploadResult: StateFlow<String?> = _viewingUploadResult.asStateFlow()

    /** 载入或保存时的标注快照，用于撤销与改动判定。 */
    private val _originalViewingCenters = MutableStateFlow<List<Point>>(emptyList())
    /**
     * Index-aligned with _originalViewingCenters. loadRecord, persistViewingEditsInternal and
     * clearViewing replace both together.
     */
    private val _originalViewingRadii = MutableStateFlow<List<Double>>(emptyList())

    /**
     * Prevents saveCurrent from inserting the same result twice. Any edit or a new detection sets
     * it back to false.
     */
    private var currentSaved = false
    /**
     * Only addManualMarker, updateMarker and removeMarker set this to true. saveCurrent uploads
     * only when it is true. resetCurrent, clearManualEdits and clearAllMarkers set it to false.
     */
    private var userModified = false
    /**
     * Carries the radius from one tap to the next. The live editor and the record editor both read
     * and write it, and resetCurrent does not clear it, so it survives from one image to the next.
     */
    private var lastUsedRadius: Double? = null
    /**
     * Kept so that pollOrder can cancel an earlier poll before starting a new one.
     */
    private var pollingJob: Job? = null
    /**
     * purchase sets this just before calling WxPayManager.sendPay, and pollOrder reads it.
     */
    private var currentOrderNo: String? = null

    /** 退出登录：清本地登录态并通知服务端。 */
    fun logout() {
        // The token is read before it is cleared, because the setter wipes AccountManager and the
        // server logout call still needs the old value.
        val snapshot = authToken
        _phone.value = null
        _quota.value = null
        _credits.value = null
        authToken = ""
        _authMessage.value = null
        // Local state is already cleared by this point, so the result of the server call is not
        // inspected.
        viewModelScope.launch(errHandler) {
            withContext(Dispatchers.IO) { CloudDetectClient.logout(_serverUrl.value, snapshot) }
        }
    }

    fun clearAuthMessage() { _authMessage.value = null }

    // ── 次数明细 + 签到领取 ──────────────────────────────────────────
    /** 领取签到结果提示（领取成功 / 今日已领 / 失败原因）。 */
    private val _claimMessage = MutableStateFlow<String?>(null)
    val claimMessage: StateFlow<String?> = _claimMessage.asStateFlow()
    private val _claimBusy = MutableStateFlow(false)
    val claimBusy: StateFlow<Boolean> = _claimBusy.asStateFlow()

    fun clearClaimMessage() { _claimMessage.value = null }

    /** 签到领取当日次数。 */
    fun claimDaily() {
        val snapshot = authToken
        // The login check happens before any coroutine is launched, so a logged-out tap gets a
        // message at once.
        if (snapshot.isBlank()) { _claimMessage.value = "请先登录后再领取"; return }
        // Repeat taps are ignored while a claim request is running.
        if (_claimBusy.value) return
        viewModelScope.launch(errHandler) {
            _claimBusy.value = true
            val info = withContext(Dispatchers.IO) {
                CloudDetectClient.claimDaily(_serverUrl.value, snapshot)
            }
            _claimBusy.value = false
            // A server message takes precedence. Otherwise claimed=true reports the granted
            // amount, and claimed=false means today's claim was already taken.
            _claimMessage.value = info.message
                ?: if (info.claimed) "领取成功 +${info.amount}" else "今日已领取，明天再来"
            // Applies the returned credits so the balance updates without a separate refresh.
            info.credits?.let { applyCredits(it) }
        }
    }

    // ── 「次数明细」流水弹窗 ─────────────────────────────────────
    private val _ledger = MutableStateFlow<List<CloudDetectClient.LedgerItem>>(emptyList())
    val ledger: StateFlow<List<CloudDetectClient.LedgerItem>> = _ledger.asStateFlow()
    private val _ledgerBusy = MutableStateFlow(false)
    val ledgerBusy: StateFlow<Boolean> = _ledgerBusy.asStateFlow()
    /** 加载失败提示，UI 弹出后 [clearLedgerError] 清掉。 */
    private val _ledgerError = MutableStateFlow<String?>(null)
    val ledgerError: StateFlow<String?> = _ledgerError.asStateFlow()

    /** 拉取次数流水。 */
    fun loadLedger() {
        val snapshot = authToken
        if (snapshot.isBlank()) { _ledgerError.value = "请先登录后查看次数明细"; return }
        if (_ledgerBusy.value) return
        viewModelScope.launch(errHandler) {
            _ledgerBusy.value = true
            _ledgerError.value = null
            val items = withContext(Dispatchers.IO) {
                CloudDetectClient.fetchLedger(_serverUrl.value, snapshot)
            }
            _ledgerBusy.value = false
            // A null result means the fetch failed. The previous ledger stays visible and only the
            // error is set.
            if (items != null) _ledger.value = items
            else _ledgerError.value = "加载失败，请下拉重试"
        }
    }

    fun clearLedgerError() { _ledgerError.value = null }

    /** 刷新账号信息。 */
    fun refreshAccount() {
        // Callers that need the three-state outcome call refreshAccountNow directly instead.
        viewModelScope.launch(errHandler) { refreshAccountNow() }
    }

    /**
     * 刷新账号信息，返回值三态：
     *  - true  = 成功拿到并应用最新额度
     *  - false = 服务端判定未授权 → 清本地账号状态
     *  - null  = 网络异常或无数据：保留原登录态
     */
    suspend fun refreshAccountNow(): Boolean? {
        val snapshot = authToken
        val info = try {
            withContext(Dispatchers.IO) {
                // A blank token is sent as null, together with the device id from AccountManager.
                CloudDetectClient.fetchCredits(_serverUrl.value, snapshot.ifBlank { null }, AccountManager.deviceId(app))
            }
        } catch (e: CloudDetectClient.UnauthorizedException) {
            _phone.value = null
            _quota.value = null
            _credits.value = null
            authToken = ""
            return false
        } catch (e: Exception) {
            // 网络异常：保留原登录态。
            Log.e("ClothCount", "刷新账号失败（网络），保留登录态", e)
            return null
        }
        // A missing payload is treated like a network error: the outcome is unknown and the login
        // state is kept.
        if (info == null) return null
        applyCredits(info)
        if (info.isUser) {
            // An existing phone is kept. Otherwise the phone from the server is used, and failing
            // that the one stored in AccountManager.
            _phone.value = _phone.value ?: info.phone ?: AccountManager.phone(app)
        }
        return true
    }

    // ── 把服务端余额同步到本地 UI 状态 ────────────────────────────
    private fun applyCredits(c: CloudDetectClient.CreditsInfo) {
        _credits.value = c
        // For a logged-in user: used is totalConsumed, falling back to the previous used and then
        // 0, and the quota is QuotaInfo(used, used + balance, balance). For example, balance 7 and
        // totalConsumed 3 give QuotaInfo(3, 10, 7).
        _quota.value = if (c.isUser) {
            val bal = c.balance ?: 0
            val u = c.totalConsumed ?: _quota.value?.used ?: 0
            CloudDetectClient.QuotaInfo(u, u + bal, bal)
        } else {
            // For a guest: the second field is guestLimit when present, else used + remaining. For
            // example, used 2, remaining 3 and no limit give QuotaInfo(2, 5, 3).
            val u = c.guestUsed ?: 0
            val rem = c.guestRemaining ?: 0
            CloudDetectClient.QuotaInfo(u, c.guestLimit ?: (u + rem), rem)
        }
    }

    // ── 微信支付 ─────────────────────────────────────────────────────
    internal val _payBusy = MutableStateFlow(false)
    val payBusy: StateFlow<Boolean> = _payBusy.asStateFlow()
    internal val _payMessage = MutableStateFlow<String?>(null)
    val payMessage: StateFlow<String?> = _payMessage.asStateFlow()
    /**
     * Set only on the mock path, or when pollOrder sees the status "paid". clearPayMessage resets
     * it.
     */
    private val _paySuccess = MutableStateFlow(false)
    val paySuccess: StateFlow<Boolean> = _paySuccess.asStateFlow()

    /** 从服务器拉取的充值档位 + 默认单价（分）。 */
    private val _pricingTiers = MutableStateFlow<List<CloudDetectClient.Tier>>(emptyList())
    val pricingTiers: StateFlow<List<CloudDetectClient.Tier>> = _pricingTiers.asStateFlow()
    /**
     * Default unit price in fen from fetchPricing. loadPricing overwrites it on every load.
     */
    private val _priceFen = MutableStateFlow(0)
    val priceFen: StateFlow<Int> = _priceFen.asStateFlow()

    fun clearPayMessage() { _payMessage.value = null; _paySuccess.value = false }

    // ── 工厂：构建依赖 application context 的 ViewModel ──────────────
    class Factory(private val app: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Always passes applicationContext, whatever context the factory received.
            return ClothCountViewModel(app.applicationContext) as T
        }
    }

    /**
     * Each call below starts its own coroutine, so records, pricing and account data can arrive in
     * any order.
     */
    init {
        BootLog.mark(app, "ViewModel 初始化：开始")
        refreshRecords()
        loadPricing()
        observeWxResult()
        refreshAccount()
        BootLog.mark(app, "ViewModel 初始化：完成")
    }

    // ── 历史记录：列表 ──────────────────────────────────────────────

    fun refreshRecords() {
        viewModelScope.launch(errHandler) {
            // A DAO failure is logged and shows an empty history instead of ending the coroutine.
            _records.value = try { dao.getAllRecords() } catch (e: Exception) { Log.e("ClothCount", "读取历史记录失败", e); emptyList() }
        }
    }

    // ── 识别流水线 ──────────────────────────────────────────────────

    /** 从 Uri 读图并识别。 */
    fun recognizeFromUri(uri: Uri) {
        viewModelScope.launch(errHandler) {
            _isRecognizing.value = true
            // The previous result is cleared before decoding, so old markers are never shown over
            // the new image.
            resetCurrent()
            // The decoded bitmap is the same object passed to runDetection, so detection and
            // display share one coordinate space.
            val b = withContext(Dispatchers.IO) { ImageUtils.loadBitmapFromUri(app, uri, true) }
            runDetection(b)
        }
    }

    /**
     * 相机字节流：先在 IO 线程解码出 bitmap，再对同一份 bitmap 识别，
     * 保证坐标空间与显示的图一致。
     */
    fun recognizeFromBytes(bytes: ByteArray, rotationDegrees: Int = 0) {
        viewModelScope.launch(errHandler) {
            _isRecognizing.value = true
            resetCurrent()
            // Camera bytes are decoded with the frame rotation and the same 1600 argument used by
            // prepareFromBytes, addCapture and decodePendingBitmap.
            val b = withContext(Dispatchers.IO) { ImageUtils.loadBitmapFromBytes(bytes, rotationDegrees, 1600, true) }
            runDetection(b)
        }
    }

    // ── 待识别 → 框选 → 再点识别 ─────────────────────────────────────

    /** 从相册/文件选图：先放进待识别，不立刻识别，让用户框选范围。 */
    fun prepareFromUri(uri: Uri) {
        viewModelScope.launch(errHandler) {
            // Does not set _isRecognizing. The image only waits in pendingImage until
            // recognizeRegion or recognizeFullImage runs.
            resetCurrent()
            val b = withContext(Dispatchers.IO) { ImageUtils.loadBitmapFromUri(app, uri, true) }
            _pendingImage.value = b
        }
    }

    /** 拍照：先把图片放进待识别，不立刻识别，等用户在编辑器里框选范围。 */
    fun prepareFromBytes(bytes: ByteArray, rotationDegrees: Int = 0) {
        viewModelScope.launch(errHandler) {
            resetCurrent()
            val b = withContext(Dispatchers.IO) { ImageUtils.loadBitmapFromBytes(bytes, rotationDegrees, 1600, true) }
            _pendingImage.value = b
        }
    }

    /**
     * 用户框选了范围：把多边形外的区域遮黑，再对遮罩后的整图识别。
     * [pointsXy] 为依次排列的 x、y 坐标。
     */
    fun recognizeRegion(pointsXy: FloatArray) {
        // Without a pending image the call does nothing.
        val src = _pendingImage.value ?: return
        if (pointsXy.size < 6) return // 不足 3 点不成多边形
        viewModelScope.launch(errHandler) {
            _isRecognizing.value = true
            resetCurrent()
            // Masking runs on IO and produces a new bitmap of the same size, so marker coordinates
            // stay in the original image's space.
            val masked = withContext(Dispatchers.IO) { maskOutsideBlack(src, pointsXy) }
            runDetection(masked)
        }
    }

    /** 用户选「整图识别」：直接对原图识别，不进框选。 */
    fun recognizeFullImage() {
        // The pending bitmap itself becomes recognizedImage; no copy is made.
        val src = _pendingImage.value ?: return
        viewModelScope.launch(errHandler) {
            _isRecognizing.value = true
            resetCurrent()
            runDetection(src)
        }
    }

    /** 把多边形外的区域遮黑。 */
    internal fun maskOutsideBlack(source: Bitmap, pointsXy: FloatArray): Bitmap {
        // Builds a closed polygon from consecutive x,y pairs. For example, [10,10, 200,10,
        // 200,150] gives a triangle. An odd trailing value is skipped, because the loop needs both
        // i and i+1.
        val poly = Path().apply {
            moveTo(pointsXy[0], pointsXy[1])
            var i = 2
            while (i + 1 < pointsXy.size) {
                lineTo(pointsXy[i], pointsXy[i + 1])
                i += 2
            }
            close()
        }
        // The output has exactly the source's width and height, so pixels inside the polygon keep
        // their coordinates.
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        Canvas(out).apply {
            // Fills the canvas black, then clips to the polygon and draws the source, so only
            // pixels inside the path are copied. save and restore remove the clip afterwards.
            drawColor(android.graphics.Color.BLACK)
            save()
            clipPath(poly)
            drawBitmap(source, 0f, 0f, null)
            restore()
        }
        return out
    }

    fun clearBatchMessage() { _batchMessage.value = null }

    /** 采集一张并加入待合列表；满 maxBatchSize 张后不再加入。用户按「开始识别」后才真正识别。 */
    fun addCapture(bytes: ByteArray, rotationDegrees: Int) {
        // The list is read and replaced in one synchronous step. Once the list is full, further
        // captures are dropped without a message.
        val list = _pendingList.value
        if (list.size >= maxBatchSize) return
        _pendingList.value = list + BatchItem(source = BatchSource.Captured(bytes, rotationDegrees))
        val newSize = list.size + 1
        // Only the first and second captures change pendingImage; later ones just make the list
        // longer.
        if (newSize == 1) {
            // 第 1 张 → 解码后作为待识别图进编辑页；IO 解码，避免点采集卡顿。
            viewModelScope.launch(errHandler) {
                resetCurrent()
                val b = withContext(Dispatchers.IO) { ImageUtils.loadBitmapFromBytes(bytes, rotationDegrees, 1600, true) }
                // The size is checked again after decoding. If a second capture arrived in the
                // meantime, the decoded bitmap is recycled instead of being shown.
                if (_pendingList.value.size == 1) _pendingImage.value = b
                else b.recycle()   // 解码期间用户已追加，本图弃用并回收
            }
        } else if (newSize == 2) {
            // 第 2 张 → 清掉单图待识别，改为列表操作（不触发识别，由用户「开始识别」）。
            _pendingImage.value = null
        }
    }

    /** 清空待合列表。 */
    fun clearCaptures() { _pendingList.value = emptyList() }

    /** 用相册多选替换待合列表，返回未被接收的图片数（0=全部接收）。 */
    fun setPendingFromUris(uris: List<Uri>): Int {
        // Both the list and pendingImage are emptied first, so the limit applies to the new picks
        // alone. For example, 6 URIs return 2.
        clearCaptures(); _pendingImage.value = null
        return appendPendingFromUris(uris)
    }

    /** 在已有列表后追加相册图（上限 maxBatchSize），返回未被接收的图片数。 */
    fun appendPendingFromUris(uris: List<Uri>): Int {
        val list = _pendingList.value
        // Only the free slots are filled, in the given order. For example, with 3 queued and 5
        // picked, 1 is accepted and 4 is returned. coerceAtLeast(0) keeps take from receiving a
        // negative count.
        val accepted = uris.take((maxBatchSize - list.size).coerceAtLeast(0))
        if (accepted.isNotEmpty()) {
            _pendingList.value = list + accepted.map { BatchItem(source = BatchSource.Picked(it)) }
        }
        // Cleared even when nothing was accepted, so the single-image editor is always left.
        _pendingImage.value = null
        return uris.size - accepted.size
    }

    fun removePending(id: String) {
        // An unknown id leaves the list unchanged.
        _pendingList.value = _pendingList.value.filterNot { it.id == id }
    }

    /** 拖拽：把 [id] 项移到 [toIndex]（索引基于当前列表，由 UI 按坐标求得）。 */
    fun movePending(id: String, toIndex: Int) {
        val list = _pendingList.value
        // Nothing moves if the id is no longer present. toIndex is passed to moved unchanged.
        val from = list.indexOfFirst { it.id == id }
        if (from < 0) return
        _pendingList.value = list.moved(from, toIndex)
    }

    fun startBatchFromPending() {
        val picks = _pendingList.value
        if (picks.isEmpty()) return
        // The items are copied into an array before clearCaptures empties the list, so the batch
        // keeps them while captureCount drops to zero.
        val items: Array<BatchItem?> = picks.toTypedArray()
        clearCaptures()
        // runBatch passes this lambda on to runBatchLoop. consumeBatchItem receives the array,
        // this ViewModel and the index.
        runBatch(picks.size) { index -> consumeBatchItem(items, this, index) }
    }

    /** 把单项按数据源解码为 bitmap（重活，须在 IO 线程调用）。 */
    internal fun decodePendingBitmap(source: BatchSource): Bitmap = when (source) {
        is BatchSource.Captured -> {
            // Captured items are decoded with the rotation stored at capture time; picked items
            // are read from their Uri.
            ImageUtils.loadBitmapFromBytes(
                source.jpeg,
                source.rotationDegrees,
                1600,
                true
            )
        }
        is BatchSource.Picked -> ImageUtils.loadBitmapFromUri(app, source.uri, true)
    }

    // ── 批量采集 ──────────────────────────────────────────────────────

    /** 批量识别：逐张加载并识别，更新进度与总数，最后合图入库（[runBatchLoop]）。 */
    private fun runBatch(total: Int, loadBitmap: suspend (Int) -> Bitmap) {
        // All progress flows are reset synchronously before the launch, so the UI sees busy and
        // the total at once. Clearing pendingImage closes the single-image editor.
        _pendingImage.value = null
        _batchBusy.value = true; _batchTotal.value = total; _batchDone.value = 0
        _batchMessage.value = null; _batchTotalCount.value = 0; _batchRecordId.value = null
        viewModelScope.launch(errHandler) { runBatchLoop(total, loadBitmap) }
    }

    /**
     * 单图识别：优先云端，云端无结果时本机兜底；次数不足时刷新配额并置拦截信号。
     * 结果回填到当前编辑状态。
     */
    internal suspend fun runDetection(bitmap: Bitmap) {
        _quotaBlocked.value = false   // 新一轮识别开始，清上轮拦截信号
        // An empty token is sent to detect as null.
        val snapshot = authToken.ifEmpty { null }
        val deviceId = AccountManager.deviceId(app)

        // Remains null when detect returns no result; that null is what sends control to the local
        // fallback below.
        var result: CloudDetectClient.CloudResult? = null
        // Only QuotaExceededException is caught here. Any other exception ends this coroutine
        // through errHandler.
        try {
            result = withContext(Dispatchers.IO) {
                CloudDetectClient.detect(_serverUrl.value, bitmap, snapshot, deviceId)
            }
        } catch (e: CloudDetectClient.QuotaExceededException) {
            // 次数不足：刷新配额并提示，不回退本机识别。
            e.credits?.let { applyCredits(it) }
                ?: e.quota?.let { _quota.value = it }
                ?: _quota.value?.let { _quota.value = it.copy(remaining = 0) }
            // The quota refresh above tries, in order: the error's credits, its quota object, and
            // finally setting remaining to zero on the current quota. The server's error text,
            // when present, replaces the default message.
            _payMessage.value = e.serverError ?: "识别次数不足，可每日领取或邀请好友获取"
            // No local fallback runs on this path; the flag tells the UI to show the block prompt.
            _quotaBlocked.value = true
            _isRecognizing.value = false
            return
        }

        // On cloud success, the count is the number of centers and the response's credits and
        // quota are applied. The result then becomes the undo snapshot.
        if (result != null) {
            _recognizedImage.value = bitmap
            _detectedCenters.value = result.centers
            _detectedRadii.value = result.radii
            _currentCount.value = result.centers.size
            _recognizeChannel.value = "cloud"
            result.credits?.let { applyCredits(it) }
            result.quota?.let { _quota.value = it }
            originalCenters = result.centers
            originalRadii = result.radii
            _isRecognizing.value = false
            return
        }

        // 本机兜底。
        val local = withContext(Dispatchers.IO) { detectBitmap(bitmap) }
        _recognizedImage.value = bitmap
        _detectedCenters.value = local.centers
        _detectedRadii.value = local.radii
        _currentCount.value = local.count
        _recognizeChannel.value = "local"
        originalCenters = local.centers
        originalRadii = local.radii
        _isRecognizing.value = false
    }

    // ── 手动微调标注 ──────────────────────────────────────────────────

    fun addManualMarker(x: Float, y: Float, radius: Float? = null) {
        // Ignored until an image has been recognized, since coordinates need its pixel space.
        val img = _recognizedImage.value ?: return
        // Radius priority: a positive explicit radius, then lastUsedRadius, then the last detected
        // radius, then width/50. For example, a 1600 px wide image with none of the others gives
        // 32.0.
        val baseRadius = when {
            radius != null && radius > 0f -> radius.toDouble()
            lastUsedRadius != null        -> lastUsedRadius!!
            _detectedRadii.value.isNotEmpty() -> _detectedRadii.value.last()
            else -> img.width / 50.0
        }
        // Radius floor of 8 px. For example, a 300 px wide image gives 6.0, which is raised to
        // 8.0.
        val finalRadius = baseRadius.coerceAtLeast(8.0)
        lastUsedRadius = finalRadius

        val newCenters = _detectedCenters.value.toMutableList().apply { add(Point(x.toDouble(), y.toDouble())) }
        val newRadii = _detectedRadii.value.toMutableList().apply { add(finalRadius) }
        // sortIntoRows returns centers and radii as a pair, and its order replaces the stored one.
        // An index the UI held before this call may point to a different marker afterwards.
        val sorted = ClothCircleDetector.sortIntoRows(newCenters, newRadii)
        _detectedCenters.value = sorted.first
        _detectedRadii.value = sorted.second
        _currentCount.value = sorted.first.size
        currentSaved = false
        userModified = true   // 仅用户动手改标注才触发上传，识别当轮永不自动上传
    }

    fun updateMarker(index: Int, x: Float, y: Float, radius: Float) {
        if (index < 0 || index >= _detectedCenters.value.size) return
        val centers = _detectedCenters.value.toMutableList()
        val radii = _detectedRadii.value.toMutableList()
        // Pads radii to the length of centers with the last radius, or 20.0 when the list is
        // empty, so the index write below stays in range. For example, 3 centers and radii [15.0]
        // become [15.0, 15.0, 15.0].
        while (radii.size < centers.size) radii.add(radii.lastOrNull() ?: 20.0)
        centers[index] = Point(x.toDouble(), y.toDouble())
        val newRadius = radius.toDouble().coerceAtLeast(8.0)
        radii[index] = newRadius
        lastUsedRadius = newRadius
        val sorted = ClothCircleDetector.sortIntoRows(centers, radii)
        _detectedCenters.value = sorted.first
        _detectedRadii.value = sorted.second
        _currentCount.value = sorted.first.size
        currentSaved = false
        userModified = true   // 仅用户动手改标注才触发上传，识别当轮永不自动上传
    }

    fun removeMarker(index: Int) {
        if (index < 0 || index >= _detectedCenters.value.size) return
        val centers = _detectedCenters.value.toMutableList().apply { removeAt(index) }
        // A radius is removed only if one exists at that index, which tolerates a radii list
        // shorter than the centers list.
        val radii = _detectedRadii.value.toMutableList().also { if (index < it.size) it.removeAt(index) }
        val sorted = ClothCircleDetector.sortIntoRows(centers, radii)
        _detectedCenters.value = sorted.first
        _detectedRadii.value = sorted.second
        _currentCount.value = sorted.first.size
        currentSaved = false
        userModified = true   // 仅用户动手改标注才触发上传，识别当轮永不自动上传
    }

    /** 清除手动加的框/点/删，恢复到原自动识别的状态（保留自动识别结果）。 */
    fun clearManualEdits() {
        // Restores the snapshot taken by the last runDetection.
        _detectedCenters.value = originalCenters
        _detectedRadii.value = originalRadii
        _currentCount.value = originalCenters.size
        currentSaved = false
        userModified = false   // 恢复原始自动识别 = 仅改编辑状态，不上传
    }

    /** 清除所有标注。 */
    fun clearAllMarkers() {
        _detectedCenters.value = emptyList()
        _detectedRadii.value = emptyList()
        _currentCount.value = 0
        currentSaved = false
        userModified = false   // 清除恢复为空 = 仅改编辑状态，不上传
    }

    /** 把当前编辑完的结果持久化到本地数据库（标注图 + 记录）。 */
    fun saveCurrent() {
        viewModelScope.launch(errHandler) {
            val img = _recognizedImage.value ?: return@launch
            // currentSaved is set before the first suspension point, so a second tap while the
            // image is being written returns here instead of inserting a duplicate row.
            if (currentSaved) return@launch
            currentSaved = true
            val markedPath = withContext(Dispatchers.IO) {
                // Draws the markers, the count, the current time and an empty memo onto a new
                // image, then writes it as a JPEG into filesDir.
                val result = ClothMarkerPainter.generateResultImage(
                    img,
                    _detectedCenters.value,
                    _detectedRadii.value,
                    _currentCount.value,
                    System.currentTimeMillis(),
                    ""
                )
                saveMarkedBitmap(result)
            }
            // The marked image path is passed for both path arguments and the count for both count
            // arguments. No centers JSON is passed, and photoCount is 0 for a single image.
            val record = ClothRecord(
                0L,
                markedPath,
                markedPath,
                _currentCount.value,
                _currentCount.value,
                System.currentTimeMillis(),
                channel = _recognizeChannel.value,
                photoCount = 0
            )
            dao.insert(record)
            // refreshRecords reloads the list in its own coroutine after the insert.
            refreshRecords()
            // 仅用户手动编辑过并保存时才上传；识别当轮永不自动上传。
            if (!userModified) return@launch
            // The upload happens after the local save. Its outcome is only logged and is never
            // shown to the user.
            val ok = withContext(Dispatchers.IO) {
                uploadCurrent(img)
            }
            Log.d("ClothCount", "标注上传${if (ok) "成功" else "失败"}：${_detectedCenters.value.size} 个圆")
        }
    }

    /** 把当前结果生成标注图保存到相册。 */
    fun saveToGallery(memo: String = ""): Boolean {
        // Runs synchronously on the caller's thread: it draws the result image with the memo and
        // writes it through ImageUtils. Any exception returns false.
        val img = _recognizedImage.value ?: return false
        return try {
            val result = ClothMarkerPainter.generateResultImage(
                img,
                _detectedCenters.value,
                _detectedRadii.value,
                _currentCount.value,
                System.currentTimeMillis(),
                memo
            )
            ImageUtils.saveToGallery(
                app,
                result,
                newImageFilename("cloth")
            ) != null
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    // ── 历史记录：查看 ──────────────────────────────────────────────

    /**
     * 查看历史记录：还原标注与备注并存为快照；有标注时读原图 imagePath，
     * 无标注时优先读标注图 markedPath，缺失则回退 imagePath。
     */
    fun loadRecord(recordId: Long) {
        viewModelScope.launch(errHandler) {
            // The id is set and the old image and error are cleared first, so the viewer switches
            // to the new record immediately.
            _viewingRecordId.value = recordId
            _viewingImage.value = null
            _viewingError.value = null

            val record = dao.getById(recordId)
            if (record == null) {
                _viewingError.value = "记录不存在或已被删除"
                return@launch
            }
            _viewingCount.value = record.count
            _viewingTime.value = record.createdAt
            _viewingChannel.value = record.channel
            _viewingPhotoCount.value = record.photoCount

            // 从 JSON 还原标注并存一份快照。
            val (parsedCenters, parsedRadii) = parseCenters(record.centersJson)
            _viewingCenters.value = parsedCenters
            _viewingRadii.value = parsedRadii
            // These copies are the snapshot that restoreViewing and annotationsChanged compare
            // against.
            _originalViewingCenters.value = parsedCenters.toList()
            _originalViewingRadii.value = parsedRadii.toList()
            _hasOriginalMarkers.value = parsedCenters.isNotEmpty()
            _viewingRemark.value = record.memo

            // When markers are stored, the raw imagePath is loaded so editable markers can be
            // drawn over it. Without markers, the baked markedPath is shown, falling back to
            // imagePath when it is null.
            val path = if (parsedCenters.isNotEmpty()) record.imagePath else record.markedPath ?: record.imagePath
            val bitmap = withContext(Dispatchers.IO) { decodeSampledFile(path) }
            if (bitmap == null) {
                _viewingError.value = "图片已丢失，可能已被清理"
            } else {
                _viewingImage.value = bitmap
            }
        }
    }

    /** 按 [maxDim] 以 2 的幂采样解码图片文件；失败返回 null。 */
    internal fun decodeSampledFile(path: String, maxDim: Int = 2048): Bitmap? {
        // A blank path returns null without touching the file system.
        if (path.isBlank()) return null
        return try {
            // The first pass reads only the bounds. A size of zero or less means the file is
            // missing or not a decodable image.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // Doubles sample until the integer-divided longer side fits. For example, 5000x3000
            // with maxDim 2048: 5000 and 2500 exceed it and 1250 fits, so sample is 4 and the
            // bitmap is about 1250x750.
            while (max(bounds.outWidth, bounds.outHeight) / sample > maxDim) {
                sample *= 2
            }
            BitmapFactory.decodeFile(
                path,
                BitmapFactory.Options().apply {
                    inSampleSize = sample
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }
            )
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /**
     * Resets each viewer flow, including the upload and save messages, to its initial value.
     */
    fun clearViewing() {
        _viewingRecordId.value = null
        _viewingImage.value = null
        _viewingError.value = null
        _viewingCount.value = 0
        _viewingTime.value = 0L
        _viewingChannel.value = ""
        _viewingPhotoCount.value = 0
        _viewingCenters.value = emptyList()
        _viewingRadii.value = emptyList()
        _hasOriginalMarkers.value = false
        _originalViewingCenters.value = emptyList()
        _originalViewingRadii.value = emptyList()
        _viewingRemark.value = ""
        _viewingUploading.value = false
        _viewingUploadResult.value = null
        _viewingSaveResult.value = null
    }

    // ── 记录预览编辑器：编辑 ──────────────────────────────────────────

    /** 是否有可编辑的标注。 */
    fun canEditViewing(): Boolean = _viewingCenters.value.isNotEmpty()

    /**
     * Uses the same radius priority as addManualMarker, except the last fallback is a fixed 40.0
     * rather than a fraction of the width. The result is then floored at 8.
     */
    fun addViewingMarker(x: Float, y: Float, radius: Float? = null) {
        if (_viewingRecordId.value == null) return
        val baseRadius = when {
            radius != null && radius > 0f -> radius.toDouble()
            lastUsedRadius != null        -> lastUsedRadius!!
            _viewingRadii.value.isNotEmpty() -> _viewingRadii.value.last()
            else -> 40.0
        }
        val finalRadius = baseRadius.coerceAtLeast(8.0)
        lastUsedRadius = finalRadius
        val centers = _viewingCenters.value.toMutableList().apply { add(Point(x.toDouble(), y.toDouble())) }
        val radii = _viewingRadii.value.toMutableList().apply { add(finalRadius) }
        val sorted = ClothCircleDetector.sortIntoRows(centers, radii)
        _viewingCenters.value = sorted.first
        _viewingRadii.value = sorted.second
        // The count follows the marker list, so the saved footer matches it.
        _viewingCount.value = sorted.first.size
    }

    /**
     * The result is re-sorted, but _viewingCount is left alone because the number of markers does
     * not change.
     */
    fun updateViewingMarker(index: Int, x: Float, y: Float, r: Float) {
        if (index < 0 || index >= _viewingCenters.value.size) return
        val centers = _viewingCenters.value.toMutableList()
        val radii = _viewingRadii.value.toMutableList()
        centers[index] = Point(x.toDouble(), y.toDouble())
        radii[index] = r.toDouble().coerceAtLeast(8.0)
        val sorted = ClothCircleDetector.sortIntoRows(centers, radii)
        _viewingCenters.value = sorted.first
        _viewingRadii.value = sorted.second
    }

    /**
     * Removing an item keeps the order of the rest, so no re-sort is done.
     */
    fun removeViewingMarker(index: Int) {
        if (index < 0 || index >= _viewingCenters.value.size) return
        val centers = _viewingCenters.value.toMutableList().apply { removeAt(index) }
        val radii = _viewingRadii.value.toMutableList().apply { removeAt(index) }
        _viewingCenters.value = centers
        _viewingRadii.value = radii
        _viewingCount.value = centers.size
    }

    fun clearViewingMarkers() {
        _viewingCenters.value = emptyList()
        _viewingRadii.value = emptyList()
        _viewingCount.value = 0
    }

    /** 撤销：恢复到标注快照。 */
    fun restoreViewing() {
        // Rebuilds the lists through restoreCentersSnapshot from the snapshot taken at load time
        // or at the last save.
        if (_viewingRecordId.value == null) return
        val (centers, radii) = restoreCentersSnapshot(_originalViewingCenters.value, _originalViewingRadii.value)
        _viewingCenters.value = centers
        _viewingRadii.value = radii
        _viewingCount.value = centers.size
    }

    /**
     * 保存查看编辑：重画标注图并更新记录（含备注），再写相册，
     * 结果写入 [viewingSaveResult] 并回调 [onDone]（参数为是否写入相册成功）。
     */
    fun saveViewingEdits(remark: String = "", onDone: ((saved: Boolean) -> Unit)? = null) {
        val id = _viewingRecordId.value ?: return
        viewModelScope.launch(errHandler) {
            // The database and file update happen first. The gallery copy then uses the markers
            // just saved and the same remark.
            persistViewingEditsInternal(id, remark)
            // saveViewingToGallery blocks its caller, so it runs on IO.
            val saved = withContext(Dispatchers.IO) { saveViewingToGallery(remark) }
            _viewingSaveResult.value = if (saved) "已保存（含相册）" else "已保存到本地（相册保存失败）"
            // onDone runs after the result message has been set.
            onDone?.invoke(saved)
        }
    }

    /** 保存结果提示，UI 消费后清空。 */
    private val _viewingSaveResult = MutableStateFlow<String?>(null)
    val viewingSaveResult: StateFlow<String?> = _viewingSaveResult.asStateFlow()
    fun clearViewingSaveResult() { _viewingSaveResult.value = null }

    /**
     * 持久化查看编辑：读原图 → 合图记录先画批量文字 → 画标注 → 画底栏（含备注）→ 落盘，
     * 替换旧标注图并更新记录，随后把快照更新为已保存的标注。
     */
    private suspend fun persistViewingEditsInternal(id: Long, remark: String) {
        // Returns without writing anything if the record or its raw image no longer exists.
        val record = dao.getById(id) ?: return
        var src = withContext(Dispatchers.IO) { decodeSampledFile(record.imagePath) } ?: return
        // Records built from a batch (photoCount of 1 or more) have their batch text baked into a
        // new bitmap before the markers are drawn. The decoded original is recycled right away.
        if (record.photoCount >= 1) {
            val collaged = BatchCollage.bakeBatchText(src, _viewingCenters.value, record.photoCount)
            src.recycle()
            src = collaged
        }
        // drawMarkers and drawFooter each return a new bitmap. All three stay alive until the IO
        // block recycles them after the file is written.
        val marked = ClothMarkerPainter.drawMarkers(src, _viewingCenters.value, _viewingRadii.value)
        val layout = ClothMarkerPainter.drawFooter(marked, _viewingCenters.value.size, record.createdAt, remark)
        // base holds the final src so that the IO lambda can recycle it.
        val base = src
        val newPath = withContext(Dispatchers.IO) {
            val path = saveMarkedBitmap(layout)
            base.recycle(); marked.recycle(); layout.recycle()
            path
        }
        // 新标注图落盘后删除旧标注图（与原图同一文件时保留）。
        if (record.markedPath != null && record.markedPath != newPath)
            // The old marked file is deleted only after the new file exists, and only when it
            // differs from imagePath.
            withContext(Dispatchers.IO) {
                record.markedPath?.let { if (it != record.imagePath) File(it).delete() }
            }
        // Count, memo and serialized centers are written together, so a later loadRecord restores
        // exactly this state.
        dao.update(
            record.copy(
                markedPath = newPath,
                count = _viewingCenters.value.size,
                memo = remark,
                centersJson = serializeCenters(_viewingCenters.value, _viewingRadii.value)
            )
        )
        // After the write, the snapshot becomes the saved state, so undo and change detection
        // start from here.
        _originalViewingCenters.value = _viewingCenters.value.toList()
        _originalViewingRadii.value = _viewingRadii.value.toList()
        _hasOriginalMarkers.value = _viewingCenters.value.isNotEmpty()
        _viewingRemark.value = remark
        refreshRecords()
    }

    /**
     * 完成查看：保存修改；标注有改动时读取标注图上传服务器，
     * 结果写入 [viewingUploadResult]。
     */
    fun completeViewing(remark: String) {
        viewModelScope.launch(errHandler) {
            val id = _viewingRecordId.value ?: return@launch
            // 须在保存前判定改动：保存会把快照更新为当前标注。
            val changed = annotationsChanged(
                _viewingCenters.value,
                _viewingRadii.value,
                _originalViewingCenters.value,
                _originalViewingRadii.value
            )
            // The save always runs, even when nothing changed, so the remark is stored either way.
            persistViewingEditsInternal(id, remark)
            _viewingUploading.value = true
            val msg = if (!changed) {
                "已保存（标注无改动，未上传）"
            } else {
                val record = dao.getById(id)
                // Uploads the marked image that was just written, or imagePath when there is none.
                val path = record?.markedPath ?: record?.imagePath
                val bmp = if (path == null) null else withContext(Dispatchers.IO) { decodeSampledFile(path) }
                if (bmp == null) {
                    "图片缺失，未上传"
                } else {
                    val ok = withContext(Dispatchers.IO) {
                        uploadViewing(bmp)
                    }
                    if (ok) "已上传标注到服务器" else "标注上传失败，请检查网络"
                }
            }
            // The uploading flag is cleared on every branch before the message is published.
            _viewingUploading.value = false
            _viewingUploadResult.value = msg
        }
    }

    fun clearViewingUploadResult() { _viewingUploadResult.value = null }

    /** 把当前查看的图写入相册。 */
    fun saveRecordToGallery(): Boolean {
        // Writes the viewer bitmap as it was loaded, without redrawing. saveViewingToGallery is
        // the variant that redraws the current markers and footer.
        val img = _viewingImage.value ?: return false
        return try {
            val saved = ImageUtils.saveToGallery(app, img, "cloth_${System.currentTimeMillis()}.jpg")
            saved != null
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /**
     * 重新读取原图 → 合图记录先画批量文字 → 画当前编辑的标注 → 画底栏（时间 + 备注）→ 写相册。
     * [remark] 为 null 时用记录自身的备注。
     */
    fun saveViewingToGallery(remark: String? = null): Boolean {
        // Centers and radii are captured before any work, so the output matches the editor at call
        // time.
        val id = _viewingRecordId.value ?: return false
        val centers = _viewingCenters.value
        val radii = _viewingRadii.value
        return try {
            // runBlocking reads the record synchronously, so the whole function blocks its caller.
            val record = runBlocking { dao.getById(id) } ?: return false
            var src = decodeSampledFile(record.imagePath) ?: return false
            if (record.photoCount >= 1) {
                val collaged = BatchCollage.bakeBatchText(src, centers, record.photoCount)
                src.recycle()
                src = collaged
            }
            val marked = ClothMarkerPainter.drawMarkers(src, centers, radii)
            val result = ClothMarkerPainter.drawFooter(marked, centers.size, record.createdAt, remark ?: record.memo)
            val uri = ImageUtils.saveToGallery(app, result, "cloth_${System.currentTimeMillis()}.jpg")
            src.recycle(); marked.recycle(); result.recycle()
            uri != null
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /** 按 ID 删除记录；若正在查看该记录则清查看态。 */
    fun deleteRecordById(recordId: Long) {
        // Looks up the row first; an unknown id does nothing.
        viewModelScope.launch(errHandler) {
            val r = dao.getById(recordId) ?: return@launch
            deleteRecord(r)
            // deleteRecord starts its own coroutine, so the viewer closes without waiting for the
            // files and the row to be removed.
            if (_viewingRecordId.value == recordId) clearViewing()
        }
    }

    fun deleteRecord(record: ClothRecord) {
        viewModelScope.launch(errHandler) {
            withContext(Dispatchers.IO) {
                // Both files are deleted before the row. File.delete returns false instead of
                // throwing when a file is missing.
                File(record.imagePath).delete()
                record.markedPath?.let { File(it).delete() }
            }
            dao.delete(record)
            refreshRecords()
        }
    }

    // ── 内部 ────────────────────────────────────────────────────────

    internal fun resetCurrent() {
        // Clears the live result and its flags. pendingImage, the batch list and lastUsedRadius
        // are left unchanged.
        _recognizedImage.value = null
        _detectedCenters.value = emptyList()
        _detectedRadii.value = emptyList()
        _currentCount.value = 0
        _recognizeChannel.value = ""
        currentSaved = false
        userModified = false
        originalCenters = emptyList()
        originalRadii = emptyList()
    }

    /** 把标注图以 JPEG 写入应用私有目录，返回文件路径。 */
    private fun saveMarkedBitmap(bitmap: Bitmap): String {
        // The file name comes from newImageFilename, and the image is saved as a JPEG at quality
        // 92.
        val file = File(app.filesDir, newImageFilename("cloth"))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        return file.absolutePath
    }

    // ── 账号：注册 / 登录 ─────────────────────────────────────────────

    fun login(phone: String, password: String) = auth(isRegister = false, phone, password)
    fun register(phone: String, password: String, inviteCode: String? = null) =
        auth(isRegister = true, phone, password, inviteCode)

    /**
     * A blank phone or password is rejected before any request. The phone is trimmed; the password
     * is sent as typed.
     */
    private fun auth(isRegister: Boolean, phone: String, password: String, inviteCode: String? = null) {
        if (phone.isBlank() || password.isBlank()) { _authMessage.value = "请填写手机号和密码"; return }
        viewModelScope.launch(errHandler) {
            _authBusy.value = true; _authMessage.value = null
            val result = withContext(Dispatchers.IO) {
                if (isRegister) CloudDetectClient.register(_serverUrl.value, phone.trim(), password, inviteCode)
                else CloudDetectClient.login(_serverUrl.value, phone.trim(), password)
            }
            // Busy is cleared before the result is checked, so every outcome re-enables the form.
            _authBusy.value = false
            // On failure the existing login state is kept and the server's error is shown.
            if (!result.ok) { _authMessage.value = result.error ?: "登录失败"; return@launch }
            val loggedPhone = result.phone ?: phone.trim()
            // Writes the token and phone through AccountManager, which the authToken getter reads
            // from. A missing token is saved as an empty string.
            AccountManager.saveLogin(app, result.token ?: "", loggedPhone)
            _phone.value = loggedPhone
            // Credits are applied first, so a quota object returned alongside them overrides the
            // quota derived from the credits.
            result.credits?.let { applyCredits(it) }
            result.quota?.let { _quota.value = it }
        }
    }

    // ── 微信支付：创建订单 → 调起 APP → 回调确认 → 轮询订单 ────────

    /** 购买指定档位。 */
    fun purchase(tier: CloudDetectClient.Tier) {
        // Requires a stored token; that snapshot is used for the whole order.
        val snapshot = authToken
        if (snapshot.isEmpty()) { _payMessage.value = "请先登录后再购买"; return }
        viewModelScope.launch(errHandler) {
            _payBusy.value = true; _payMessage.value = "正在下单…"; _paySuccess.value = false
            val r = withContext(Dispatchers.IO) {
                createPayOrder(snapshot, tier)
            }
            if (!r.ok) { _payBusy.value = false; _payMessage.value = r.error ?: "下单失败"; return@launch }
            // Mock orders complete at once: success is shown and the account is refreshed, with no
            // payment app involved.
            if (r.mock) {
                _payBusy.value = false; _paySuccess.value = true
                _payMessage.value = "购买成功（模拟支付）+${r.credits} 次"; refreshAccount(); return@launch
            }
            val payParams = r.payParams
            if (payParams == null) { _payBusy.value = false; _payMessage.value = "获取支付参数失败，请重试"; return@launch }
            // The order number is stored before the payment app opens, because pollOrder reads it
            // when the result comes back.
            currentOrderNo = r.orderNo
            // A false return means the payment app could not be launched. The diagnose output is
            // logged and included in the message.
            val sent = WxPayManager.sendPay(payParams)
            if (!sent) {
                _payBusy.value = false
                val detail = WxPayManager.diagnose(app)
                Log.e("ClothCount", "调起微信支付失败: $detail")
                _payMessage.value = if (WxPayManager.isWxInstalled())
                    "调起微信失败：appId/包名/签名需与微信开放平台一致 [$detail]" else "未检测到微信，请先安装并登录微信 [$detail]"
                return@launch
            }
            // payBusy stays true here; pollOrder clears it later.
            _payMessage.value = "正在调起微信支付…"
        }
    }

    /** 支付回调成功后轮询订单状态（每 1.5 秒一次，最多 10 次）。 */
    internal fun pollOrder() {
        // Without an order number there is nothing to query, so busy is cleared and a message is
        // shown.
        val orderNo = currentOrderNo
        if (orderNo == null) {
            _payBusy.value = false; _payMessage.value = "支付成功，但订单号丢失，请稍后在记录中查看"; return
        }
        // Cancelling the previous job first leaves a single poll loop writing the payment state.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch(errHandler) {
            // Each round waits 1.5 s before querying, so the first check comes after 1.5 s and the
            // last after 15 s. A paid status returns early.
            repeat(10) {
                delay(1500)
                val res = withContext(Dispatchers.IO) {
                    PayClient.queryOrder(_serverUrl.value, orderNo)
                }
                if (res.ok && res.status == "paid") {
                    _payBusy.value = false; _paySuccess.value = true
                    _payMessage.value = "支付成功 +${res.credits} 次"; refreshAccount(); return@launch
                }
            }
            // Reached only after 10 answers that were unpaid or failed.
            _payBusy.value = false
            _payMessage.value = "微信已返回成功，但服务端未确认到账，请稍后刷新"
        }
    }

    // ── 云端档位/单价 ──────────────────────────────────────────────────
    fun loadPricing() {
        viewModelScope.launch(errHandler) {
            val pricing = withContext(Dispatchers.IO) {
                fetchPricing()
            }
            // An empty tier list keeps the tiers already loaded, while the default price is always
            // replaced.
            if (pricing.tiers.isNotEmpty()) _pricingTiers.value = pricing.tiers
            _priceFen.value = pricing.defaultPriceFen
        }
    }

    // ── 支付结果回调订阅 ─────────────────────────────────────────────
    private fun observeWxResult() {
        // Collects for the lifetime of viewModelScope, handing each payment result to
        // WxResultCollector together with this ViewModel.
        viewModelScope.launch(errHandler) {
            WxPayResultBus.result.collect(WxResultCollector(this@ClothCountViewModel))
        }
    }

}
