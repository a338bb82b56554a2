/*
 * Checks the invite and credit-ledger screens for a user who is registered through the client and
 * saved as signed in before launch. Invite data and ledger entries are created on the server
 * first; the screens are then expected to show them, refresh on request, and toast when loading
 * fails.
 */
package com.evberix.clothcount

import android.content.Intent
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.evberix.clothcount.account.AccountManager
import com.evberix.clothcount.network.CloudDetectClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class InviteLedgerTest : AppTest() {

    private fun signIn(phone: String): CloudDetectClient.AuthResult =
        CloudDetectClient.register(server.url, phone, "pass").also { AccountManager.saveLogin(app, it.token!!, phone) }

    @Test fun inviteScreenShowsCodeCountsRulesAndShares() {
        val me = signIn("13600000001")
        val code = me.credits!!.invite!!.code
        // Registering a second account with the code creates one invitee and its reward.
        CloudDetectClient.register(server.url, "13600000002", "pass", code)
        val activity = launch()
        click("邀请好友")
        waitForText("已邀请 1 人")
        assertTrue(exists(code) && exists("累计获得 10 次"))
        assertTrue(exists("好友注册成功即送 10 次，你获得 10 次识别，人数不限"))
        click("分享给好友")
        // Sharing starts a chooser that wraps the send intent holding the code.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("历史记录")
    }

    @Test fun ledgerLoadsRefreshesAndShowsError() {
        val me = signIn("13600000003")
        CloudDetectClient.claimDaily(server.url, me.token!!)
        CloudDetectClient.detect(server.url, discBitmap(), me.token)
        launch()
        click("次数明细")
        // 10 from registering plus 5 claimed minus 1 detection leaves 14.
        waitForText("当前余额 14 次（长期有效）")
        waitForText("注册赠送")
        listOf("注册赠送", "+10", "每日领取", "+5", "识别扣减", "-1", "余额 14").forEach { assertTrue(it, exists(it)) }

        // Taken as the first clickable node other than back, so it depends on node order.
        val refresh = rule.onAllNodes(hasClickAction()).filter(hasContentDescription("返回").not()).onFirst()
        CloudDetectClient.detect(server.url, discBitmap(), me.token)
        refresh.performClick()
        // The extra detection lowers the balance to 13 and adds a second deduction row.
        waitForText("余额 13")
        assertEquals(2, rule.onAllNodesWithText("识别扣减").fetchSemanticsNodes().size)

        // Stopping the server makes the refresh fail; the server is started again afterwards.
        server.stop()
        refresh.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "加载失败，请下拉重试" }
        server.start()
    }
}
