/*
 * Runs the purchase dialog: a signed-in user with no credits left is offered price tiers from home
 * and picks the 10-credit tier. The test then sends the app's WeChat payment entry activity the
 * reply WeChat would. A reply code of -2 ends in a cancel message; a code of 0 starts polling the
 * order, which credits only an order the server has marked paid.
 */
package com.evberix.clothcount

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import com.evberix.clothcount.account.AccountManager
import com.evberix.clothcount.network.CloudDetectClient
import com.evberix.clothcount.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PurchaseTest : AppTest() {

    /** A signed-in user whose balance is spent opens the purchase dialog from Home's upgrade path. */
    private fun openPurchaseDialog() {
        val user = CloudDetectClient.register(server.url, "13700000001", "pass")
        val img = discBitmap(listOf(Triple(50f, 50f, 30f)), 120, 100)
        // Ten detections on a small one-disc image spend the 10 credits given at registration.
        repeat(10) { CloudDetectClient.detect(server.url, img, user.token) }
        AccountManager.saveLogin(app, user.token!!, "13700000001")
        launch()
        waitForText("剩余 0 次")
        // With a zero balance, choosing the gallery opens the price list.
        click("相册")
        waitForText("10 次   ¥5.00")
        assertTrue(exists("50 次   ¥25.00") && exists("100 次   ¥50.00"))
        click("10 次   ¥5.00")
        // WeChat is not installed under Robolectric, but the order already exists, which
        // paidOrderAddsCredits relies on.
        waitForText("未检测到微信")
    }

    /** WeChat answers the SDK's entry activity with the intent the WeChat app sends. */
    private fun wechatAnswers(errCode: Int) {
        val content = "weixin://sendresp?appid="
        val intent = Intent(app, WXPayEntryActivity::class.java)
            .putExtras(Bundle().also { PayResp().apply { this.errCode = errCode }.toBundle(it) })
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 0x28000000)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0x28000000, "com.tencent.mm"))
            .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX)
        // Launching the entry activity with this intent hands the payment reply to the app;
        // closing it ends the activity.
        ActivityScenario.launch<WXPayEntryActivity>(intent).close()
    }

    /** Lets the order polling's delays pass. */
    private fun pollUntil(text: String) = waitUntil(30_000) {
        // Advances the main looper's clock by 1.6 s per check, so the polling delays elapse.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        exists(text, substring = true)
    }

    @Test fun cancelledPaymentSaysSo() {
        openPurchaseDialog()
        wechatAnswers(-2)
        waitForText("已取消支付")
    }

    @Test fun paidOrderAddsCredits() {
        openPurchaseDialog()
        // Marking the single order paid before replying lets the poll find it settled.
        server.markPaid(server.orderNos.single())
        wechatAnswers(0)
        pollUntil("支付成功 +10 次")
        click("完成")
        waitForText("剩余 10 次")
    }

    @Test fun unpaidOrderIsNotCredited() {
        openPurchaseDialog()
        wechatAnswers(0)
        pollUntil("服务端未确认到账")
        click("关闭")
        // The unconfirmed order leaves the balance at 0.
        assertTrue(exists("剩余 0 次"))
    }
}
