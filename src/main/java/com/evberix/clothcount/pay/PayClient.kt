/*
 * Wraps three blocking HTTP calls to the payment server: creating an order, querying its status
 * and fetching pricing. Each call builds its URL from the caller's server base and runs on one
 * shared OkHttpClient. It parses the JSON body with org.json and turns any exception into a
 * failure value instead of throwing. Order creation returns WeChat pay parameters in the
 * WechatPayParams shape that WxPayManager.sendPay accepts. Pricing JSON is parsed by a separate
 * public function, so it can also be fed from any string.
 */
package com.evberix.clothcount.pay

import com.evberix.clothcount.network.CloudDetectClient
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 客户端调自建支付服务端的轻量 HTTP 客户端。
 */
object PayClient {

    /**
     * Outcome of order creation; amountFen is in fen, and on failure credits echoes the requested
     * count while orderNo and payParams are null.
     */
    data class CreateResult(
        val ok: Boolean,
        val mock: Boolean,
        val orderNo: String?,
        val credits: Int,
        val amountFen: Int,
        val payParams: WechatPayParams?,
        val error: String?
    )

    /**
     * Status and credits as the query endpoint reports them; status is the server's raw string and
     * error is null only on success.
     */
    data class QueryResult(
        val ok: Boolean,
        val status: String,
        val credits: Int,
        val error: String?
    )

    /**
     * Tier prices and the per-use default price, all in fen.
     */
    data class Pricing(
        val tiers: List<CloudDetectClient.Tier>,
        val defaultPriceFen: Int
    )

    /**
     * Shared by all calls; execute() below blocks, so every public call here must run off the
     * Android main thread, where network access throws.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 创建订单，解析服务端返回的微信支付参数 pay_params 与 mock 标记。
     */
    fun createOrder(
        serverUrl: String,
        token: String,
        credits: Int
    ): CreateResult {
        return try {
            val body = JSONObject().apply {
                put("token", token)
                put("credits", credits)
            }.toString()
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/pay/create")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response even when parsing throws; a missing body parses as an empty
            // object, so every field falls back to its default.
            client.newCall(req).execute().use { resp ->
                val json = JSONObject(resp.body?.string() ?: "{}")
                val ok = json.optBoolean("", false)
                if (!ok) {
                    // Failure keeps the requested credits and takes the server's error text,
                    // falling back to text carrying the HTTP status code.
                    CreateResult(
                        false, false, null, credits, 0, null,
                        json.optString("error", "${resp.code})")
                    )
                } else {
                    // A missing pay_params yields a null payParams, so a successful result can
                    // still carry nothing to send to WeChat.
                    val payParams = json.optJSONObject("pay_params")?.let { parseParams(it) }
                    // An empty order_no becomes null, and a missing credits falls back to the
                    // requested count.
                    CreateResult(
                        ok = true,
                        mock = json.optBoolean("mock", false),
                        orderNo = json.optString("order_no").takeIf { it.isNotEmpty() },
                        credits = json.optInt("credits", credits),
                        amountFen = json.optInt("amount_fen", 0),
                        payParams = payParams,
                        error = null
                    )
                }
            }
        } catch (e: Exception) {
            // Network, timeout and JSON errors all end here, with the exception message as the
            // error.
            CreateResult(false, false, null, credits, 0, null, e.message ?: "")
        }
    }

    private fun parseParams(pp: JSONObject): WechatPayParams {
        // optString does not throw on missing keys, so absent fields become empty strings rather
        // than failing the order.
        return WechatPayParams(
            appId = pp.optString("appid"),
            partnerId = pp.optString("partnerid"),
            prepayId = pp.optString("prepayid"),
            packageValue = pp.optString("package"),
            nonceStr = pp.optString("noncestr"),
            timeStamp = pp.optString("timestamp"),
            sign = pp.optString("sign")
        )
    }

    /** 查询订单状态与积分 */
    fun queryOrder(serverUrl: String, orderNo: String): QueryResult {
        return try {
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/pay/query?order_no=" + orderNo)
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                val json = JSONObject(resp.body?.string() ?: "{}")
                QueryResult(
                    ok = json.optBoolean("", false),
                    status = json.optString("status", ""),
                    credits = json.optInt("credits", 0),
                    error = if (json.optBoolean("", false)) null
                        else json.optString("error", "")
                )
            }
        } catch (e: Exception) {
            QueryResult(false, "", 0, e.message ?: "")
        }
    }

    /** 拉取系统定价（按梯度套餐 + 默认单价，分）。失败返回空 */
    fun getPricing(serverUrl: String): Pricing {
        return try {
            val req = Request.Builder()
                .url(serverUrl.trimEnd(*charArrayOf()) + "/pricing")
                .get()
                .build()
            client.newCall(req).execute().use { resp ->
                parsePricing(resp.body?.string() ?: "{}")
            }
        } catch (e: Exception) {
            // Network or read failures collapse to no tiers and a zero default, the same value an
            // empty server reply gives, so callers cannot tell them apart.
            Pricing(emptyList(), 0)
        }
    }

    fun parsePricing(json: String): Pricing {
        val obj = try {
            JSONObject(json)
        } catch (e: Exception) {
            // Malformed text returns the same empty pricing instead of throwing.
            return Pricing(emptyList(), 0)
        }
        val tiersArr = obj.optJSONArray("credits_tiers")
        val tiers = mutableListOf<CloudDetectClient.Tier>()
        if (tiersArr != null) {
            for (i in 0 until tiersArr.length()) {
                // Entries that are not objects are skipped.
                val tj = tiersArr.optJSONObject(i) ?: continue
                val credits = tj.optInt("credits", 0)
                // Tiers with zero, negative or missing credits are dropped, while a missing
                // price_fen becomes 0; e.g. [{credits:10,price_fen:500},{credits:0}] yields one
                // tier of 10 credits at 500 fen.
                if (credits > 0) {
                    tiers += CloudDetectClient.Tier(
                        credits = credits,
                        priceFen = tj.optInt("price_fen", 0)
                    )
                }
            }
        }
        return Pricing(
            tiers = tiers,
            defaultPriceFen = obj.optInt("price_fen_per_use", 0)
        )
    }
}
