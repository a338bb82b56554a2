// Stand-in for the app's cloud server (not in this repo): JDK HttpServer on 127.0.0.1, state in memory,
// only the endpoints the app calls. Sign-in and billing are plain stand-ins: orders stay unpaid unless a
// test calls markPaid.
package clothserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.core.Mat
import org.opencv.core.MatOfByte
import org.opencv.core.Size
import org.opencv.imgcodecs.Imgcodecs
import org.opencv.imgproc.Imgproc
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ClothServer(private val requestedPort: Int = 0, val guestDailyLimit: Int = 10) {
    data class Upload(val imageBytes: Int, val annotations: String)

    private class Entry(val id: Int, val delta: Int, val balanceAfter: Int, val type: String, val note: String, val createdAt: String)
    private class User(val phone: String, val password: String, val inviteCode: String) {
        var balance = 0; var invitedCount = 0; var inviteEarned = 0
        var lastClaimDate: LocalDate? = null; var lastClaimAmount = 0
        var totalEarned = 0; var totalConsumed = 0
        val ledger = mutableListOf<Entry>()
    }
    private class Guest(var date: LocalDate, var used: Int)
    private class Order(val phone: String, val credits: Int, val amountFen: Int, var status: String)
    private class HttpError(val code: Int, val body: JSONObject) : Exception()

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val guests = HashMap<String, Guest>()
    private val orders = LinkedHashMap<String, Order>()
    private val uploadList = mutableListOf<Upload>()
    private val random = SecureRandom()
    private var nextLedgerId = 1
    private var orderCounter = 0
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: requestedPort
    val url: String get() = "http://127.0.0.1:$port"
    val uploads: List<Upload> get() = synchronized(this) { uploadList.toList() }
    /** Order numbers in creation order, for a test that marks one paid. */
    val orderNos: List<String> get() = synchronized(this) { orders.keys.toList() }

    fun start(): ClothServer = synchronized(this) {
        if (server != null) return this
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "cloth-server").apply { isDaemon = true } }
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        s.createContext("/") { ex -> handle(ex) }
        s.executor = pool
        s.start()
        server = s; executor = pool
        this
    }

    fun stop() {
        val s = synchronized(this) { server.also { server = null } } ?: return
        s.stop(0)
        executor?.shutdownNow(); executor = null
    }

    /** Test-only hook: marks an order paid and credits its user once. */
    @Synchronized
    fun markPaid(orderNo: String): Boolean {
        val o = orders[orderNo] ?: return false
        if (o.status == "paid") return true
        val u = users[o.phone] ?: return false
        o.status = "paid"
        credit(u, o.credits, "purchase", "购买${o.credits}次")
        return true
    }

    // ---- request plumbing ----

    private fun handle(ex: HttpExchange) {
        var code: Int
        var body: JSONObject
        try {
            val bytes = ex.requestBody.readBytes()
            val reply = synchronized(this) { route(ex, bytes) }
            code = reply.first; body = reply.second
        } catch (e: HttpError) {
            code = e.code; body = e.body
        } catch (e: Throwable) {
            code = 500; body = fail("服务器内部错误：${e.javaClass.simpleName} ${e.message ?: ""}".trim())
        }
        try {
            val out = body.toString().toByteArray(Charsets.UTF_8)
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(code, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, bytes: ByteArray): Pair<Int, JSONObject> {
        val method = ex.requestMethod.uppercase()
        val path = ex.requestURI.path.trimEnd('/').ifEmpty { "/" }
        val query = parseQuery(ex.requestURI.rawQuery)
        return when ("$method $path") {
            "POST /register" -> register(json(bytes))
            "POST /login" -> login(json(bytes))
            "POST /logout" -> { bearer(ex)?.let { tokens.remove(it) }; 200 to ok() }
            "GET /credits" -> credits(ex, query)
            "POST /credits/claim" -> claim(bearer(ex) ?: json(bytes).optString("token"))
            "GET /credits/ledger" -> ledger(ex, query)
            "GET /pricing" -> 200 to pricing()
            "POST /detect" -> detect(ex, bytes)
            "POST /upload" -> upload(ex, bytes)
            "POST /pay/create" -> json(bytes).let { payCreate(bearer(ex) ?: it.optString("token"), it.optInt("credits", 0)) }
            "GET /pay/query" -> payQuery(query["order_no"] ?: "")
            else -> 404 to fail("not found")
        }
    }

    private fun ok() = JSONObject().put("", true)
    private fun fail(msg: String) = JSONObject().put("", false).put("error", msg)

    private fun json(bytes: ByteArray): JSONObject {
        val s = String(bytes, Charsets.UTF_8).trim()
        if (s.isEmpty()) return JSONObject()
        return try { JSONObject(s) } catch (e: Exception) { throw HttpError(400, fail("请求格式错误")) }
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val k = if (i < 0) it else it.substring(0, i)
            val v = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun bearer(ex: HttpExchange): String? {
        val h = ex.requestHeaders.getFirst("Authorization") ?: return null
        return if (h.startsWith("Bearer ", ignoreCase = true)) h.substring(7).trim().ifEmpty { null } else null
    }

    private fun userOf(token: String?): User? = token?.let { tokens[it] }?.let { users[it] }

    private fun userOr401(token: String?): User = userOf(token) ?: throw HttpError(401, fail("登录已失效"))

    // ---- credits helpers ----

    private fun rules() = JSONObject().put("register_gift", REGISTER_GIFT).put("daily_claim_amount", DAILY_CLAIM)
        .put("share_reward", SHARE_REWARD).put("guest_daily_limit", guestDailyLimit)

    private fun claimedToday(u: User) = if (u.lastClaimDate == LocalDate.now()) u.lastClaimAmount else 0

    private fun userCredits(u: User) = JSONObject().put("is_user", true).put("balance", u.balance)
        .put("can_claim", u.lastClaimDate != LocalDate.now()).put("claimed_today", claimedToday(u))
        .put("invite", JSONObject().put("code", u.inviteCode).put("count", u.invitedCount).put("earned", u.inviteEarned))
        .put("rules", rules())
        .put("stats", JSONObject().put("total_earned", u.totalEarned).put("total_consumed", u.totalConsumed))

    private fun guest(deviceId: String): Guest {
        val g = guests.getOrPut(deviceId) { Guest(LocalDate.now(), 0) }
        if (g.date != LocalDate.now()) { g.date = LocalDate.now(); g.used = 0 }
        return g
    }

    private fun guestQuota(g: Guest) = JSONObject().put("used", g.used).put("limit", guestDailyLimit)
        .put("remaining", maxOf(0, guestDailyLimit - g.used))

    private fun guestCredits(g: Guest) = JSONObject().put("is_user", false).put("can_claim", false)
        .put("claimed_today", 0).put("guest", guestQuota(g)).put("rules", rules())

    private fun userQuota(u: User) = JSONObject().put("used", u.totalConsumed)
        .put("limit", u.totalConsumed + u.balance).put("remaining", u.balance)

    private fun addLedger(u: User, delta: Int, type: String, note: String) {
        u.balance += delta
        u.ledger.add(Entry(nextLedgerId++, delta, u.balance, type, note, LocalDateTime.now().format(TIME_FMT)))
    }

    private fun credit(u: User, amount: Int, type: String, note: String) {
        u.totalEarned += amount
        addLedger(u, amount, type, note)
    }

    private fun newInviteCode(): String {
        while (true) {
            val code = (1..6).map { ALNUM[random.nextInt(ALNUM.length)] }.joinToString("")
            if (users.values.none { it.inviteCode == code }) return code
        }
    }

    private fun signedIn(u: User): Pair<Int, JSONObject> {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.phone
        return 200 to ok().put("token", token).put("phone", u.phone).put("credits", userCredits(u))
    }

    // ---- endpoints ----

    private fun register(b: JSONObject): Pair<Int, JSONObject> {
        val phone = b.optString("phone").trim()
        val password = b.optString("password")
        if (phone.isEmpty() || password.isBlank()) return 200 to fail("请填写手机号和密码")
        if (users.containsKey(phone)) return 200 to fail("该手机号已注册")
        val inviteCode = b.optString("invite_code").trim().uppercase()
        val inviter = if (inviteCode.isEmpty()) null else users.values.firstOrNull { it.inviteCode == inviteCode }
        val u = User(phone, password, newInviteCode())
        users[phone] = u
        credit(u, REGISTER_GIFT, "register", "注册赠送")
        if (inviter != null) {
            credit(inviter, SHARE_REWARD, "invite", "邀请好友注册奖励")
            inviter.invitedCount += 1
            inviter.inviteEarned += SHARE_REWARD
        }
        return signedIn(u)
    }

    private fun login(b: JSONObject): Pair<Int, JSONObject> {
        val u = users[b.optString("phone").trim()]
        if (u == null || u.password != b.optString("password")) return 200 to fail("手机号或密码错误")
        return signedIn(u)
    }

    private fun credits(ex: HttpExchange, q: Map<String, String>): Pair<Int, JSONObject> {
        val token = bearer(ex)
        if (token != null) {
            val u = userOr401(token)
            return 200 to ok().put("phone", u.phone).put("credits", userCredits(u))
        }
        val deviceId = q["device_id"].orEmpty().trim()
        if (deviceId.isEmpty()) return 200 to fail("缺少 device_id")
        return 200 to ok().put("credits", guestCredits(guest(deviceId)))
    }

    private fun claim(token: String?): Pair<Int, JSONObject> {
        val u = userOf(token)
            ?: return 200 to JSONObject().put("", false).put("claimed", false).put("message", "请先登录后再领取")
        if (u.lastClaimDate == LocalDate.now()) {
            return 200 to ok().put("claimed", false).put("amount", 0).put("reason", "already_claimed")
                .put("credits", userCredits(u))
        }
        u.lastClaimDate = LocalDate.now(); u.lastClaimAmount = DAILY_CLAIM
        credit(u, DAILY_CLAIM, "daily_claim", "每日领取")
        return 200 to ok().put("claimed", true).put("amount", DAILY_CLAIM).put("credits", userCredits(u))
    }

    private fun ledger(ex: HttpExchange, q: Map<String, String>): Pair<Int, JSONObject> {
        val u = userOr401(bearer(ex))
        val limit = (q["limit"]?.toIntOrNull() ?: 50).coerceAtLeast(0)
        val offset = (q["offset"]?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val items = JSONArray()
        u.ledger.asReversed().drop(offset).take(limit).forEach {
            items.put(JSONObject().put("", it.id).put("delta", it.delta).put("balance_after", it.balanceAfter)
                .put("type", it.type).put("note", it.note).put("created_at", it.createdAt))
        }
        return 200 to ok().put("items", items)
    }

    private fun pricing(): JSONObject {
        val tiers = JSONArray()
        TIERS.forEach { (c, f) -> tiers.put(JSONObject().put("credits", c).put("price_fen", f)) }
        return ok().put("guest_daily_limit", guestDailyLimit).put("user_daily_limit", USER_DAILY_LIMIT)
            .put("price_fen_per_use", PRICE_FEN_PER_USE).put("credits_tiers", tiers)
    }

    private fun detect(ex: HttpExchange, bytes: ByteArray): Pair<Int, JSONObject> {
        val parts = multipart(ex, bytes)
        val token = bearer(ex) ?: parts["token"]?.let { String(it, Charsets.UTF_8).trim() }?.ifEmpty { null }
        val deviceId = parts["device_id"]?.let { String(it, Charsets.UTF_8).trim() }.orEmpty()
        val user = token?.let { userOr401(it) }
        val guest = if (user == null && deviceId.isNotEmpty()) guest(deviceId) else null
        when {
            user != null && user.balance <= 0 ->
                return 429 to fail("次数不足，请领取或购买").put("credits", userCredits(user))
            user == null && guest == null -> return 400 to fail("缺少 device_id")
            guest != null && guest.used >= guestDailyLimit ->
                return 429 to fail("今日游客次数已用完，登录后可领取更多")
                    .put("quota", guestQuota(guest)).put("credits", guestCredits(guest))
        }
        val file = parts["file"]?.takeIf { it.isNotEmpty() } ?: return 400 to fail("缺少图片")
        val t0 = System.nanoTime()
        val circles = findCircles(file) ?: return 400 to fail("图片无法解析")
        val elapsed = (System.nanoTime() - t0) / 1_000_000
        val arr = JSONArray()
        circles.forEach { (x, y, r) -> arr.put(JSONObject().put("", r).put("x", x).put("y", y).put("r", r)) }
        val reply = ok().put("count", circles.size).put("elapsed_ms", elapsed).put("circles", arr)
        if (user != null) {
            user.totalConsumed += 1
            addLedger(user, -1, "detect", "识别扣减")
            reply.put("quota", userQuota(user)).put("credits", userCredits(user))
        } else {
            guest!!.used += 1
            reply.put("quota", guestQuota(guest)).put("credits", guestCredits(guest))
        }
        return 200 to reply
    }

    private fun upload(ex: HttpExchange, bytes: ByteArray): Pair<Int, JSONObject> {
        val parts = multipart(ex, bytes)
        val file = parts["file"]?.takeIf { it.isNotEmpty() } ?: return 400 to fail("缺少图片")
        uploadList.add(Upload(file.size, parts["annotations"]?.toString(Charsets.UTF_8).orEmpty()))
        return 200 to ok()
    }

    private fun payCreate(token: String?, credits: Int): Pair<Int, JSONObject> {
        val u = userOf(token) ?: return 200 to fail("请先登录")
        val fen = TIERS.firstOrNull { it.first == credits }?.second ?: return 200 to fail("无效的套餐")
        val orderNo = "CC" + LocalDateTime.now().format(ORDER_FMT) + "%04d".format(++orderCounter)
        orders[orderNo] = Order(u.phone, credits, fen, "unpaid")
        val params = sortedMapOf(
            "appid" to "", "partnerid" to "stand-in", "prepayid" to "wx$orderNo", "package" to "Sign=WXPay",
            "noncestr" to ByteArray(8).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) },
            "timestamp" to (System.currentTimeMillis() / 1000).toString(),
        )
        val signSrc = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        val sign = MessageDigest.getInstance("SHA-256").digest(signSrc.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02X".format(it) }
        val pp = JSONObject()
        params.forEach { (k, v) -> pp.put(k, v) }
        pp.put("sign", sign)
        return 200 to ok().put("order_no", orderNo).put("credits", credits).put("amount_fen", fen)
            .put("mock", false).put("pay_params", pp)
    }

    private fun payQuery(orderNo: String): Pair<Int, JSONObject> {
        val o = orders[orderNo] ?: return 200 to fail("订单不存在")
        return 200 to ok().put("status", o.status).put("credits", o.credits)
    }

    // ---- multipart/form-data (binary-safe) ----

    private fun multipart(ex: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val ct = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(ct)?.groupValues?.get(1)
            ?: throw HttpError(400, fail("需要 multipart/form-data"))
        val delim = "--$boundary".toByteArray(Charsets.ISO_8859_1)
        val next = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
        val out = LinkedHashMap<String, ByteArray>()
        var pos = indexOf(body, delim, 0)
        while (pos >= 0) {
            var start = pos + delim.size
            if (start + 1 < body.size && body[start] == DASH && body[start + 1] == DASH) break
            if (start + 1 < body.size && body[start] == CR && body[start + 1] == LF) start += 2
            val headEnd = indexOf(body, CRLFCRLF, start)
            if (headEnd < 0) break
            val end = indexOf(body, next, headEnd + 4)
            if (end < 0) break
            val headers = String(body, start, headEnd - start, Charsets.UTF_8)
            val name = Regex("[;\\s]name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) out[name] = body.copyOfRange(headEnd + 4, end)
            pos = end + 2
        }
        return out
    }

    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        outer@ for (i in from..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }

    // ---- circle finding (OpenCV Hough) ----

    /** Circles as (x, y, r) in image pixels, reading order; null if the image cannot be decoded. */
    private fun findCircles(bytes: ByteArray): List<Triple<Double, Double, Double>>? {
        nativeLoaded
        val gray = Imgcodecs.imdecode(MatOfByte(*bytes), Imgcodecs.IMREAD_GRAYSCALE)
        if (gray.empty()) return null
        val short = minOf(gray.rows(), gray.cols()).toDouble()
        val blurred = Mat()
        Imgproc.GaussianBlur(gray, blurred, Size(9.0, 9.0), 2.0)
        val found = Mat()
        Imgproc.HoughCircles(blurred, found, Imgproc.HOUGH_GRADIENT, 1.0, short * 0.05, 100.0, 30.0,
            (short * 0.02).toInt(), (short * 0.28).toInt())
        val circles = (0 until found.cols()).map { i ->
            val c = found.get(0, i); Triple(c[0], c[1], c[2])
        }
        gray.release(); blurred.release(); found.release()
        if (circles.isEmpty()) return circles
        val tol = circles.map { it.third }.sorted()[circles.size / 2]
        val rows = mutableListOf<MutableList<Triple<Double, Double, Double>>>()
        for (c in circles.sortedBy { it.second }) {
            val row = rows.lastOrNull()
            if (row != null && c.second - row.first().second <= tol) row.add(c) else rows.add(mutableListOf(c))
        }
        return rows.flatMap { row -> row.sortedBy { it.first } }
    }

    companion object {
        const val REGISTER_GIFT = 10
        const val DAILY_CLAIM = 5
        const val SHARE_REWARD = 10
        const val USER_DAILY_LIMIT = 10
        const val PRICE_FEN_PER_USE = 50
        val TIERS = listOf(10 to 500, 50 to 2500, 100 to 5000)
        private const val ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        private val TIME_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        private val ORDER_FMT = DateTimeFormatter.ofPattern("yyyyMMddHHmmss")
        private val CRLFCRLF = "\r\n\r\n".toByteArray(Charsets.ISO_8859_1)
        private const val DASH = '-'.code.toByte()
        private const val CR = '\r'.code.toByte()
        private const val LF = '\n'.code.toByte()
        private val nativeLoaded: Unit by lazy { System.loadLibrary("opencv_java4") }
    }
}
