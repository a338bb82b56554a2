/*
 * Covers the home screen's account header and the account flows against the test server: a server
 * address chosen in settings that outlives a restart, registration with an invite code, login
 * errors, logout after confirmation, the daily claim, and the results of refreshAccountNow. A
 * guest's header reads 今日剩余 N 次 and a signed-in user's reads 剩余 N 次, which the tests use to tell
 * the two states apart.
 */
package com.evberix.clothcount

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import clothserver.ClothServer
import com.evberix.clothcount.account.AccountManager
import com.evberix.clothcount.network.CloudDetectClient
import com.evberix.clothcount.ui.ClothCountViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class HomeAccountTest : AppTest() {

    private fun clickIcon(description: String) {
        rule.onNodeWithContentDescription(description).performClick()
        rule.waitForIdle()
    }

    private fun type(label: String, text: String) {
        // Clears the field first, so the typed text replaces any value already there.
        rule.onNodeWithText(label).performTextClearance()
        rule.onNodeWithText(label).performTextInput(text)
    }

    @Test fun serverAddressIsSetInSettingsAndSurvivesRestart() {
        // A second server whose guest limit of 3 tells its header apart from the default server's
        // 10.
        val other = ClothServer(0, guestDailyLimit = 3).start()
        try {
            launch()
            waitForText("今日剩余 10 次")
            clickIcon("设置")
            type("地址", other.url)
            click("保存")
            waitForText("今日剩余 3 次")
            // Closing the scenario and launching again shows that the address was persisted, not
            // only held in memory.
            scenario!!.close()
            launch()
            waitForText("今日剩余 3 次")
            clickIcon("设置")
            assertTrue(exists(other.url))
        } finally {
            // Stopped even when an assertion fails, so the extra server does not outlive the test.
            other.stop()
        }
    }

    @Test fun registerWithInviteCodeThenLogoutAfterConfirmation() {
        val inviter = CloudDetectClient.register(server.url, "13900000001", "pass1")
        // The inviter registers straight through the client; its invite code is then typed into
        // the new account's form.
        val code = inviter.credits!!.invite!!.code
        launch()
        clickIcon("登录")
        type("手机号", "13800000002")
        type("密码", "pass2")
        type("邀请码（注册选填）", code)
        click("注册")
        rule.waitUntil(15_000) { exists("剩余 10 次") } // a user's header; a guest's reads "今日剩余 …"
        assertFalse(exists("今日剩余", substring = true))
        assertEquals("13800000002", AccountManager.phone(app))
        // The new registration shows up as one invitee on the inviter's credits.
        assertEquals(1, CloudDetectClient.fetchCredits(server.url, inviter.token, null)!!.invite!!.count)

        clickIcon("登出")
        assertTrue(exists("确定退出当前账号？"))
        click("退出")
        waitForText("今日剩余 10 次")
        assertNull(AccountManager.token(app))
    }

    @Test fun loginShowsServerErrorAndEmptyFieldsAreRefused() {
        CloudDetectClient.register(server.url, "13900000003", "right")
        launch()
        clickIcon("登录")
        // Submitting with both fields empty shows a prompt to fill them in.
        click("登录")
        assertTrue(exists("请填写手机号和密码"))
        type("手机号", "13900000003")
        type("密码", "wrong")
        click("登录")
        waitForText("手机号或密码错误")
        type("密码", "right")
        click("登录")
        rule.waitUntil(15_000) { exists("剩余 10 次") }
        // A successful login clears the earlier error message.
        assertFalse(exists("手机号或密码错误"))
    }

    @Test fun dailyClaimOncePerDayAndGuestIsSentToLogin() {
        launch()
        click("每日领取")
        assertTrue(exists("登录后每天可领取 5 次识别"))
        type("手机号", "13800000004")
        type("密码", "pass4")
        click("注册")
        waitForText("可领 +5 次")
        click("每日领取")
        // The claim adds 5 to the 10 from registering, giving 15.
        waitForText("剩余 15 次")
        assertEquals("领取成功 +5", ShadowToast.getTextOfLatestToast())
        assertTrue(exists("明日可领"))
        // A second claim on the same day only toasts and leaves the balance at 15.
        click("每日领取")
        waitUntil { ShadowToast.getTextOfLatestToast() == "今日已领取，明天再来" }
        assertTrue(exists("剩余 15 次"))
    }

    /**
     * refreshAccountNow reports true when the server answered, null when it was unreachable and
     * false when it rejected the token.
     */
    @Test fun refreshAccountNowAppliesCreditsOrClearsOrKeepsState() = runBlocking {
        val user = CloudDetectClient.register(server.url, "13800000005", "pass5")
        AccountManager.saveLogin(app, user.token!!, "13800000005")
        // Built straight from its factory with no activity, so the refresh can be called directly.
        val vm = ClothCountViewModel.Factory(app).create(ClothCountViewModel::class.java)

        // A user's quota is (consumed, consumed + balance, balance).
        assertEquals(true, vm.refreshAccountNow())
        assertEquals(CloudDetectClient.QuotaInfo(0, 10, 10), vm.quota.value)
        assertEquals("13800000005", vm.phone.value)

        // Unreachable server: keeps what it had.
        vm.setServerUrl("http://127.0.0.1:1")
        assertNull(vm.refreshAccountNow())
        assertEquals("13800000005", vm.phone.value)
        assertEquals(CloudDetectClient.QuotaInfo(0, 10, 10), vm.quota.value)

        // The server no longer knows the token: signed out locally.
        vm.setServerUrl(server.url)
        CloudDetectClient.logout(server.url, user.token)
        assertEquals(false, vm.refreshAccountNow())
        assertNull(vm.phone.value)
        assertNull(vm.credits.value)

        // A guest's quota comes from the device's guest counters.
        AccountManager.clear(app)
        assertEquals(true, vm.refreshAccountNow())
        // A fresh guest shows the default limit of 10 with nothing used.
        assertEquals(CloudDetectClient.QuotaInfo(0, 10, 10), vm.quota.value)
        assertFalse(vm.credits.value!!.isUser)
    }
}
