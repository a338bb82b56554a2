/*
 * Keeps one WeChat SDK handle for the app process. init creates and registers it once, and every
 * other call reads it, returning false or null until init has run. sendPay copies server-issued
 * pay parameters field by field into a PayReq and hands it to the SDK. diagnose reports the SDK
 * and installation state for on-device troubleshooting.
 */
package com.evberix.clothcount.pay

import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付 SDK 单例门面：
 * - 负责注册 appid
 * - 把支付参数转成 PayReq 并调起
 */
object WxPayManager {

    /** 微信开放平台 appid */
    const val APP_ID: String = ""

    /**
     * Set once by init and never cleared; access is not synchronized.
     */
    private var api: IWXAPI? = null

    fun init(context: Context) {
        // Repeated calls are no-ops, so later calls keep the first handle.
        if (api == null) {
            // The application context keeps the handle from holding an Activity alive.
            api = WXAPIFactory.createWXAPI(
                context.applicationContext,
                APP_ID,
                true // checkSignature
            )
            api?.registerApp(APP_ID)
        }
    }

    /**
     * False both when WeChat is absent and when init has not run.
     */
    fun isWxInstalled(): Boolean = api?.isWXAppInstalled == true

    /** 真机排查用：返回 SDK 与微信安装状态 */
    fun diagnose(context: Context): String {
        val sb = StringBuilder("")
        sb.append(api != null)
        api?.let {
            sb.append(", isWXAppInstalled=").append(it.isWXAppInstalled)
            sb.append(", wxAppSupportAPI=").append(it.wxAppSupportAPI)
        }
        // 让包管理器层面再确认一次：微信到底能不能被看到
        val canSeeWx = try {
            // getPackageInfo throws when the package is missing or hidden by Android 11+ package
            // visibility, and the catch turns that into false.
            context.packageManager.getPackageInfo("com.tencent.mm", 0); true
        } catch (e: Exception) { false }
        sb.append(", pmCanSeeWeChat=").append(canSeeWx)
        return sb.toString()
    }

    /** 调起微信支付，返回 sendReq 的结果 */
    fun sendPay(params: WechatPayParams): Boolean {
        val instance = api
        if (instance == null) {
            Log.e("ClothCount", "")
            return false
        }
        if (instance.isWXAppInstalled == false) {
            Log.e("ClothCount", "WxPayManager.sendPay 失败：isWXAppInstalled=false（微信未安装，或 Android11+ 包可见性限制导致 SDK 查不到微信）")
            return false
        }
        val req = PayReq().apply {
            appId = params.appId
            partnerId = params.partnerId
            prepayId = params.prepayId
            packageValue = params.packageValue
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            sign = params.sign
        }
        // True only means the request was handed to the SDK; the payment outcome is not known from
        // this return value.
        val ok = instance.sendReq(req)
        Log.d("ClothCount", "WxPayManager.sendPay sendReq=$ok appId=${params.appId} partnerId=${params.partnerId} prepayId=${params.prepayId}")
        return ok
    }

    /**
     * Null until init has run.
     */
    fun getApi(): IWXAPI? = api
}
