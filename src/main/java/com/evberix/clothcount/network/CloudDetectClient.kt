/*
 * Talks to a detection server's HTTP API: it uploads photos for circle detection or annotation,
 * probes health, reads pricing, manages login sessions, credits and the ledger, and creates and
 * queries recharge orders. Every call goes through one shared OkHttp client and blocks until the
 * response arrives, so callers must run it off the main thread. Images are shrunk so the longest
 * side is at most 1600 before upload, and detected coordinates are scaled back to the caller's
 * bitmap. Most failures are printed and turned into null or an ok=false result. The exceptions are
 * HTTP 429 on detect and 401 from the credits and ledger calls, which are thrown.
 */
package com.evberix.clothcount.network

import android.graphics.Bitmap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Point
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit

/**
 * 云端识别客户端。POST 图片到 {平台}/detect，解析返回的圆圈。
 *
 * 协议：
 *   POST {平台}/detect   multipart/form-data 字段：
 *     file (JPEG)、token（登录会话）、device_id（游客）
 *   429 → QuotaExceededException（额度耗尽，body 可带 quota/credits）
 *   200 → { count, elapsed_ms, circles, quota:{used,limit,remaining},
 *           credits:{...} }
 *   坐标系：基于服务端收到的（已缩小的）图片。
 *
 * 本客户端把 serverScale 还原回原图坐标系。
 */
object CloudDetectClient {

    /** 服务端用量快照。 */
    data class QuotaInfo(val used: Int, val limit: Int, val remaining: Int)

    /** 云端返回的积分状态快照。 */
    data class CreditsInfo(
        val isUser: Boolean,          // 是否登录用户账号（false=游客）
        val phone: String? = null,    // 当前手机号，游客为 null
        val balance: Int?,            // 账号积分（仅用户）
        val canClaim: Boolean,        // 今天可领取登录积分
        val claimedToday: Int,        // 今天已领取的积分
        val guestUsed: Int? = null,   // 设备今日游客已用
        val guestLimit: Int? = null,  // 今日游客额度
        val guestRemaining: Int? = null,
        val invite: InviteInfo? = null,
        val rules: CreditRules? = null,
        val totalEarned: Int? = null,
        val totalConsumed: Int? = null,
    )

    /** 邀请信息。 */
    data class InviteInfo(val code: String, val count: Int, val earned: Int)

    /** 服务端的积分规则（注册赠送/领取/分享奖励、游客额度）。 */
    data class CreditRules(
        val registerGift: Int = 10,
        val dailyClaimAmount: Int = 5,
        val shareReward: Int = 10,
        val guestDailyLimit: Int = 10,
    )

    /** 积分流水条目。 */
    data class LedgerItem(
        val id: Int, val delta: Int, val balanceAfter: Int,
        val type: String, val note: String, val createdAt: String,
    )

    /**
     * centers and radii are parallel lists, one entry per returned circle, already multiplied back
     * into the original bitmap's pixel space by detect; quota and credits stay null when the
     * response omits them.
     */
    data class CloudResult(
        val centers: List<Point>,
        val radii: List<Double>,
        val count: Int,
        val elapsedMs: Int,
        val quota: QuotaInfo? = null,
        val credits: CreditsInfo? = null,
    )

    /** 登录/注册结果。 */
    data class AuthResult(
        val ok: Boolean,
        val token: String? = null,
        val phone: String? = null,
        val error: String? = null,
        val quota: QuotaInfo? = null,
        val credits: CreditsInfo? = null,
    )

    /** 登录后"我的用量"。 */
    data class MeResult(
        val phone: String? = null,
        val bonus: Int = 0,
        val quota: QuotaInfo? = null,
    )

    /** 创建订单结果（ok=false 时 error 给出原因）。 */
    data class OrderResult(
        val ok: Boolean,
        val error: String? = null,
        val orderNo: String? = null,
        val mock: Boolean = false,
        val payParams: PayParams? = null,
        val quota: QuotaInfo? = null,
    )

    /** 调起微信支付 SDK 所需的参数（后端下单接口返回）。 */
    data class PayParams(
        val appid: String,
        val partnerid: String,
        val prepayid: String,
        val packageStr: String,
        val noncestr: String,
        val timestamp: String,
        val sign: String,
    )

    /** 订单状态查询结果。 */
    data class OrderStatus(
        val ok: Boolean,
        val status: String = "",
        val credits: Int = 0,
        val quota: QuotaInfo? = null,
        val error: String? = null,
    )

    /** 套餐档位（积分数 + 价格，单位分）。 */
    data class Tier(val credits: Int, val priceFen: Int) {
        /**
         * Converts fen to yuan, e.g. priceFen 2500 gives 25.0.
         */
        val priceYuan: Double get() = priceFen / 100.0
    }

    /** 计价配置（/pricing 返回）。 */
    data class Pricing(
        val guestDailyLimit: Int,
        val userDailyLimit: Int,
        val priceFenPerUse: Int,
        val creditsTiers: List<Tier> = listOf(
            Tier(10, 500), Tier(50, 2500), Tier(100, 5000),
            Tier(200, 10000), Tier(500, 25000), Tier(1000, 50000),
        ),
    ) {
        /** 每次元价。 */
        val priceYuan: Double get() = priceFenPerUse / 100.0
    }

    /** 额度用尽（HTTP 429），附带服务端返回的 quota/credits。 */
    class QuotaExceededException(
        val quota: QuotaInfo?,
        val credits: CreditsInfo? = null,
        val serverError: String? = null,
    ) : Exception(serverError ?: "识别次数不足")

    /** 登录态失效（HTTP 401）。 */
    class UnauthorizedException : Exception("")

    /**
     * One client is shared by every request in this object. Connects give up after 5 s, and reads
     * or writes after 30 s; a timeout surfaces as an exception that each caller catches.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 同步识别（须在后台线程调用）。网络/解析异常返回 null；
     * 额度耗尽（HTTP 429）抛 [QuotaExceededException]。
     */
    fun detect(serverUrl: String, bitmap: Bitmap, token: String? = null, deviceId: String = ""): CloudResult? {
        return try {
            // Shrinks only when needed. For example, a 4000x3000 bitmap becomes 1600x1200, so
            // serverScale = 4000/1600 = 2.5, and every returned coordinate and radius is
            // multiplied by 2.5.
            val scaled = scaleDown(bitmap, 1600)
            val baos = ByteArrayOutputStream()
            // JPEG quality 85 keeps the upload small; the detection coordinates refer to this
            // encoded, scaled image.
            scaled.compress(Bitmap.CompressFormat.JPEG, 85, baos)
            val jpeg = baos.toByteArray()
            // 服务端坐标基于缩小后的图片；乘 serverScale 还原原图
            val serverScale = bitmap.width.toDouble() / scaled.width

            val mp = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            // token and device_id are each added only when non-blank, so both, either or neither
            // may be sent.
            if (!token.isNullOrBlank()) mp.addFormDataPart("token", token)
            if (deviceId.isNotBlank()) mp.addFormDataPart("device_id", deviceId)
            val body = mp.build()

            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/detect")
                .post(body)
                .build()
            // use closes the response. The body string can be read only once, so it is kept in
            // respBody and reused for every parse below; a null body returns null.
            client.newCall(req).execute().use { resp ->
                val respBody = resp.body?.string() ?: return null
                // Checked before isSuccessful so that running out of quota reaches the caller as
                // an exception rather than a plain null. Each field is parsed separately and
                // defensively, so a malformed 429 body still throws, just with null quota, credits
                // and message.
                if (resp.code == 429) {
                    // 额度耗尽：body 可能带 quota/credits
                    throw QuotaExceededException(
                        parseQuota(respBody),
                        runCatching { JSONObject(respBody) }.getOrNull()?.optJSONObject("credits")?.let { parseCredits(it) },
                        runCatching { JSONObject(respBody) }.getOrNull()?.optString("error")?.ifBlank { null },
                    )
                }
                // Any other non-2xx status yields null without parsing the body.
                if (!resp.isSuccessful) return null
                // A missing circles array or count field makes getJSONArray/getInt throw, and the
                // generic catch below turns that into null.
                val json = JSONObject(respBody)
                val circles = json.getJSONArray("circles")
                val centers = mutableListOf<Point>()
                val radii = mutableListOf<Double>()
                for (i in 0 until circles.length()) {
                    val c = circles.getJSONObject(i)
                    // Each x, y and radius is multiplied by serverScale so the results line up
                    // with the bitmap the caller passed in, not the scaled upload.
                    centers.add(Point(c.getDouble("") * serverScale, c.getDouble("") * serverScale))
                    radii.add(c.getDouble("") * serverScale)
                }
                // quota is parsed again from the raw body string by parseQuota, while credits
                // comes from the already parsed object.
                CloudResult(
                    centers = centers,
                    radii = radii,
                    count = json.getInt("count"),
                    elapsedMs = json.optInt("elapsed_ms", 0),
                    quota = parseQuota(respBody),
                    credits = json.optJSONObject("credits")?.let { parseCredits(it) },
                )
            }
        } catch (e: QuotaExceededException) {
            // Rethrown explicitly because the next catch clause would otherwise swallow it into a
            // null return; the two clauses must stay in this order.
            throw e
        } catch (e: Exception) {
            // Network, encoding and JSON errors all end here and return null.
            e.printStackTrace()
            null
        }
    }

    /** 健康探测：GET /health。成功需 HTTP 2xx 且 model_loaded=true。 */
    fun ping(serverUrl: String): Boolean {
        // Any exception, non-2xx status or null body gives false, so true means only a successful
        // response that reports the model as loaded.
        return try {
            val req = Request.Builder().url(serverUrl.trimEnd(*charArrayOf()) + "/health").get().build()
            client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return false
                val body = r.body?.string() ?: return false
                // A body without model_loaded counts as not ready, because optBoolean defaults to
                // false.
                JSONObject(body).optBoolean("model_loaded", false)
            }
        } catch (e: Exception) { false }
    }

    /**
     * 拉计价配置（用户页展示）。网络/解析失败返回 null（调用方用默认）。
     */
    fun fetchPricing(serverUrl: String): Pricing? {
        // Returns null on any failure so the caller can fall back to its own defaults.
        return try {
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/pricing").get().build()
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val body = resp.body?.string() ?: return null
                val json = JSONObject(body)
                if (!json.optBoolean("", false)) return null
                // Missing fields default to guest limit 5, user limit 10 and 5 fen per use.
                val gd = json.optInt("guest_daily_limit", 5)
                val ud = json.optInt("user_daily_limit", 10)
                val ppb = json.optInt("price_fen_per_use", 5)
                val arr = json.optJSONArray("credits_tiers")
                val tiers = mutableListOf<Tier>()
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        val tj = arr.opt(i)
                        // Each tier entry may be an object or a bare number. An object needs
                        // positive credits and price_fen. A number is priced at credits ×
                        // price_fen_per_use, e.g. 100 with ppb 5 gives Tier(100, 500). Anything
                        // else is dropped.
                        val t = when (tj) {
                            is JSONObject -> {
                                val b = tj.optInt("credits", 0)
                                val f = tj.optInt("price_fen", 0)
                                if (b > 0 && f > 0) Tier(b, f) else null
                            }
                            // 纯整数列表：价=档位×单价
                            is Number -> { val b = tj.toInt(); if (b > 0) Tier(b, b * ppb) else null }
                            else -> null
                        }
                        // Invalid or zero entries are skipped silently rather than failing the
                        // whole parse.
                        if (t != null) tiers.add(t)
                    }
                }
                // 按积分值去重（保留首次出现的档位）
                val tiersUniq = tiers.distinctBy { it.credits }
                // 无有效档位时回退到默认档位
                val finalTiers = if (tiersUniq.isNotEmpty()) tiersUniq else Pricing(5, 10, 5).creditsTiers
                // The server's limits and per-use price are kept even when the tier list came from
                // the fallback.
                Pricing(gd, ud, ppb, finalTiers)
            }
        } catch (e: Exception) {
            // JSON or network errors print and give null, as do non-2xx responses above.
            e.printStackTrace(); null
        }
    }

    /**
     * 查询当前登录用户信息。token 为空、401 或失败时返回 null。
     */
    fun me(serverUrl: String, token: String?): MeResult? {
        // A null or blank token returns null without any network call.
        if (token.isNullOrBlank()) return null
        return try {
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "")
                .header("Authorization", "Bearer $token")
                .get().build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: ""
                // This exception is caught by the generic catch at the bottom, so callers see null
                // for 401 rather than an exception.
                if (resp.code == 401) throw UnauthorizedException()
                // The body was defaulted to an empty string when absent, which makes JSONObject
                // throw, and the method then returns null.
                val j = JSONObject(body)
                if (!j.optBoolean("", false)) throw UnauthorizedException()
                // A blank phone becomes null, and quota is parsed from the raw body.
                MeResult(
                    phone = j.optString("phone", "").ifBlank { null },
                    bonus = j.optInt("bonus", 0),
                    quota = parseQuota(body),
                )
            }
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /**
     * 注册新账号。
     */
    fun register(serverUrl: String, phone: String, password: String, inviteCode: String? = null) =
        postAuth(serverUrl, "/register", phone, password, inviteCode)

    /**
     * 登录；返回 token 供后续请求使用。
     */
    fun login(serverUrl: String, phone: String, password: String) =
        postAuth(serverUrl, "/login", phone, password, null)

    /** 服务端登出。异常只打印，不抛出。 */
    fun logout(serverUrl: String, token: String?) {
        // Without a token there is no server session to end, so no request is made.
        if (token.isNullOrBlank()) return
        try {
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/logout")
                .header("Authorization", "Bearer $token")
                .post(ByteArray(0).toRequestBody())
                .build()
            // The response is closed at once; its status and body are ignored, so logout never
            // reports failure.
            client.newCall(req).execute().close()
        } catch (e: Exception) { e.printStackTrace() }
    }

    /** 创建充值订单（POST /pay/create，携用户 token）。 */
    fun createOrder(serverUrl: String, token: String, credits: Int): OrderResult {
        return try {
            // Unlike me and fetchCredits, the token goes in the JSON body instead of an
            // Authorization header.
            val json = JSONObject().put("token", token).put("credits", credits).toString()
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/pay/create")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return OrderResult(false, "")
                val j = JSONObject(body)
                if (!j.optBoolean("", false)) {
                    // A server error message is preferred; otherwise the text is built from the
                    // HTTP status code.
                    return OrderResult(false, j.optString("error", "${resp.code})"))
                }
                // pay_params is optional. When it is absent, payParams stays null while ok is
                // still true.
                val pp = j.optJSONObject("pay_params")
                OrderResult(
                    ok = true,
                    orderNo = j.optString("order_no").ifBlank { null },
                    mock = j.optBoolean("mock", false),
                    payParams = pp?.let {
                        // Missing string fields become empty strings through optString, except
                        // package, which defaults to Sign=WXPay.
                        PayParams(
                            appid = it.optString("appid"),
                            partnerid = it.optString("partnerid"),
                            prepayid = it.optString("prepayid"),
                            packageStr = it.optString("package", "Sign=WXPay"),
                            noncestr = it.optString("noncestr"),
                            timestamp = it.optString("timestamp"),
                            sign = it.optString("sign"),
                        )
                    },
                    quota = parseQuota(body),
                )
            }
        } catch (e: Exception) { e.printStackTrace(); OrderResult(false, "") }
    }

    /** 查询订单状态（GET /pay/query?order_no=）。 */
    fun queryOrder(serverUrl: String, orderNo: String): OrderStatus {
        // orderNo is URL-encoded as UTF-8 so characters such as & or spaces cannot break the query
        // string.
        return try {
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/pay/query?order_no="
                    + java.net.URLEncoder.encode(orderNo, "UTF-8"))
                .get().build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return OrderStatus(false, error = "")
                val j = JSONObject(body)
                if (!j.optBoolean("", false)) {
                    // The error falls back to text derived from the HTTP status when the server
                    // gives none.
                    return OrderStatus(false, error = j.optString("error", "${resp.code})"))
                }
                // status defaults to empty and credits to 0 when absent; this method does not
                // interpret status values.
                OrderStatus(
                    ok = true,
                    status = j.optString("status"),
                    credits = j.optInt("credits", 0),
                    quota = parseQuota(body),
                )
            }
        } catch (e: Exception) { e.printStackTrace(); OrderStatus(false, error = "") }
    }

    /**
     * Shared by register and login, which differ only in path and whether an invite code is
     * passed. Credentials are sent as a JSON body.
     */
    private fun postAuth(
        serverUrl: String, path: String, phone: String, password: String, inviteCode: String?,
    ): AuthResult {
        return try {
            val json = JSONObject().put("phone", phone).put("password", password).apply {
                // The invite code is trimmed and added only when non-blank; login always passes
                // null, so it never sends one.
                if (!inviteCode.isNullOrBlank()) put("invite_code", inviteCode.trim())
            }.toString()
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + path)
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return AuthResult(false, error = "")
                val j = JSONObject(body)
                if (!j.optBoolean("", false)) {
                    // Rejected credentials and server errors both arrive here as ok=false carrying
                    // the server's error text when present.
                    return AuthResult(false, error = j.optString("error", "${resp.code})"))
                }
                // A blank token or phone becomes null, so ok=true does not by itself guarantee a
                // token.
                AuthResult(
                    ok = true,
                    token = j.optString("token", "").ifBlank { null },
                    phone = j.optString("phone", "").ifBlank { null },
                    quota = parseQuota(body),
                    credits = j.optJSONObject("credits")?.let { parseCredits(it) },
                )
            }
        } catch (e: Exception) { e.printStackTrace(); AuthResult(false, error = "") }
    }

    /**
     * 拉取积分状态（GET /credits）：有 token 时带 Authorization，否则带 device_id。
     * 网络失败返回 null；401 抛 [UnauthorizedException]。
     */
    fun fetchCredits(serverUrl: String, token: String?, deviceId: String?): CreditsInfo? {
        return try {
            // The base URL gets /credits appended, plus an optional query string.
            val url = StringBuilder(serverUrl.trimEnd(*charArrayOf())).append("/credits")
            // device_id is sent only when there is no token; if both are given, the token wins and
            // the device is not identified.
            if (token.isNullOrBlank() && !deviceId.isNullOrBlank()) {
                url.append("?device_id=").append(java.net.URLEncoder.encode(deviceId, "UTF-8"))
            }
            val req = Request.Builder().url(url.toString()).apply {
                if (!token.isNullOrBlank()) header("Authorization", "Bearer $token")
            }.get().build()
            // The 401 check comes before reading the body and is rethrown by the first catch
            // clause, so unlike me, this method really throws on 401.
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401) throw UnauthorizedException()
                val body = resp.body?.string() ?: return null
                val j = JSONObject(body)
                if (!j.optBoolean("", false)) return null
                // A response without a credits object yields null rather than an empty snapshot.
                val c = j.optJSONObject("credits") ?: return null
                // parseCredits always leaves phone null; the top-level phone is copied in here,
                // with blank mapped to null.
                parseCredits(c).copy(phone = j.optString("phone", "").ifBlank { null })
            }
        } catch (e: UnauthorizedException) { throw e
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /** 结构化领取结果。 */
    data class ClaimResult(
        val ok: Boolean,
        val claimed: Boolean,
        val amount: Int,
        val reason: String? = null,
        val message: String? = null,
        val credits: CreditsInfo? = null,
    )

    /** 领取今日登录积分。网络/解析失败：ok=false。 */
    fun claimDaily(serverUrl: String, token: String): ClaimResult {
        /**
         * The HTTP status is not inspected; any JSON body is parsed and its own fields decide ok
         * and claimed.
         */
        return try {
            val json = JSONObject().put("token", token).toString()
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/credits/claim")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return ClaimResult(false, false, 0, message = "")
                val j = JSONObject(body)
                // amount defaults to 0, and reason and message become null when blank, so callers
                // can tell why a claim did not happen.
                ClaimResult(
                    ok = j.optBoolean("", false),
                    claimed = j.optBoolean("claimed", false),
                    amount = j.optInt("amount", 0),
                    reason = j.optString("reason", "").ifBlank { null },
                    message = j.optString("message", "").ifBlank { null },
                    credits = j.optJSONObject("credits")?.let { parseCredits(it) },
                )
            }
        } catch (e: Exception) { e.printStackTrace(); ClaimResult(false, false, 0, message = "") }
    }

    /** 拉积分流水（GET /credits/ledger）。需登录。 */
    fun fetchLedger(serverUrl: String, token: String, limit: Int = 50, offset: Int = 0): List<LedgerItem>? {
        // limit and offset are interpolated unencoded; they are plain integers, e.g. the defaults
        // give ?limit=50&offset=0.
        return try {
            val url = serverUrl.trimEnd(*charArrayOf()) + "/credits/ledger?limit=$limit&offset=$offset"
            val req = Request.Builder().url(url).header("Authorization", "Bearer $token").get().build()
            // 401 throws UnauthorizedException, which the first catch clause rethrows; other
            // failures return null.
            client.newCall(req).execute().use { resp ->
                if (resp.code == 401) throw UnauthorizedException()
                val body = resp.body?.string() ?: return null
                val j = JSONObject(body)
                if (!j.optBoolean("", false)) return null
                // A successful response without items returns an empty list, which is distinct
                // from null, meaning failure.
                val arr = j.optJSONArray("items") ?: return emptyList()
                val out = mutableListOf<LedgerItem>()
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, and missing fields inside an
                    // entry default to 0 or an empty string.
                    val o = arr.optJSONObject(i) ?: continue
                    out.add(LedgerItem(
                        id = o.optInt("", 0),
                        delta = o.optInt("delta", 0),
                        balanceAfter = o.optInt("balance_after", 0),
                        type = o.optString("type", ""),
                        note = o.optString("note", ""),
                        createdAt = o.optString("created_at", ""),
                    ))
                }
                out
            }
        } catch (e: UnauthorizedException) { throw e
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    /** 解析响应里的 quota 字段；缺失返回 null。 */
    private fun parseQuota(bodyStr: String): QuotaInfo? = try {
        // The whole body is parsed again. Invalid JSON or a missing quota object gives null, and
        // missing counters inside quota default to 0.
        JSONObject(bodyStr).optJSONObject("quota")?.let {
            QuotaInfo(it.optInt("used", 0), it.optInt("limit", 0), it.optInt("remaining", 0))
        }
    } catch (e: Exception) { null }

    /** 解析 credits 对象（含可选的 guest/invite/rules/stats）。 */
    private fun parseCredits(c: JSONObject): CreditsInfo {
        // When the guest object is absent, the three guest fields are null. When it is present, a
        // missing key reads as 0 through optInt.
        val guest = c.optJSONObject("guest")
        val inv = c.optJSONObject("invite")?.let {
            InviteInfo(it.optString("code", ""), it.optInt("count", 0), it.optInt("earned", 0))
        }
        // The fallback values match CreditRules' own defaults, so a partial rules object still
        // yields 10/5/10/10 for missing keys.
        val rules = c.optJSONObject("rules")?.let {
            CreditRules(
                it.optInt("register_gift", 10),
                it.optInt("daily_claim_amount", 5),
                it.optInt("share_reward", 10),
                it.optInt("guest_daily_limit", 10),
            )
        }
        // stats is optional; its totals are null when the object is absent.
        val stats = c.optJSONObject("stats")
        // balance is set only when is_user is true, e.g. a guest response gives balance=null even
        // if a balance field exists.
        return CreditsInfo(
            isUser = c.optBoolean("is_user", false),
            phone = null,
            balance = if (c.optBoolean("is_user", false)) c.optInt("balance", 0) else null,
            canClaim = c.optBoolean("can_claim", false),
            claimedToday = c.optInt("claimed_today", 0),
            guestUsed = guest?.optInt("used"),
            guestLimit = guest?.optInt("limit"),
            guestRemaining = guest?.optInt("remaining"),
            invite = inv,
            rules = rules,
            totalEarned = stats?.optInt("total_earned"),
            totalConsumed = stats?.optInt("total_consumed"),
        )
    }

    /** 按最长边 ≤ maxSide 等比缩小。 */
    private fun scaleDown(bitmap: Bitmap, maxSide: Int): Bitmap {
        // The aspect ratio is kept by scaling both sides by the same factor, and the new sizes are
        // truncated to Int. A bitmap already within maxSide is returned as the same instance
        // without copying.
        val long = maxOf(bitmap.width, bitmap.height)
        if (long <= maxSide) return bitmap
        val s = maxSide.toFloat() / long
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * s).toInt(), (bitmap.height * s).toInt(), true)
    }

    /**
     * 上传缩小后的图片（最长边 ≤ 1600）与圆圈标注，标注坐标按缩放比例换算到该图片坐标系。
     */
    fun uploadAnnotations(
        serverUrl: String,
        bitmap: Bitmap,
        centers: List<Point>,
        radii: List<Double>,
    ): Boolean {
        // Works in the direction opposite to detect: annotations in original-bitmap coordinates
        // are multiplied down into the uploaded image's space.
        try {
            val maxSide = 1600
            // Repeats scaleDown's rule with a 1600 limit, so uploads and detections share the same
            // scaled geometry.
            val scaled = run {
                val long = maxOf(bitmap.width, bitmap.height)
                if (long <= maxSide) bitmap
                else Bitmap.createScaledBitmap(
                    bitmap,
                    (bitmap.width * (maxSide.toFloat() / long)).toInt(),
                    (bitmap.height * (maxSide.toFloat() / long)).toInt(),
                    true
                )
            }
            val baos = ByteArrayOutputStream()
            // Quality 90 here versus 85 in detect.
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, baos)
            val jpeg = baos.toByteArray()
            // The factor is scaled/original, e.g. 4000 wide shrunk to 1600 gives s = 0.4.
            val s = scaled.width.toDouble() / bitmap.width

            val arr = JSONArray()
            // One JSON object is built per center. A center without a matching radius gets radius
            // 0, and extra radii beyond the centers are ignored.
            for (i in centers.indices) {
                val c = JSONObject()
                c.put("", centers[i].x * s)
                c.put("", centers[i].y * s)
                c.put("", (if (i < radii.size) radii[i] else 0.0) * s)
                arr.put(c)
            }
            // Width and height are those of the scaled image, so the server can match the circle
            // coordinates to the uploaded JPEG.
            val root = JSONObject()
            root.put("width", scaled.width)
            root.put("height", scaled.height)
            root.put("circles", arr)

            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", "photo.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
                .addFormDataPart("annotations", root.toString())
                .build()
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/upload")
                .post(body)
                .build()
            // Returns whether the status was 2xx; use closes the response before returning.
            client.newCall(req).execute().use { return it.isSuccessful }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any encoding, network or JSON failure is printed and reported as false.
            return false
        }
    }
}
