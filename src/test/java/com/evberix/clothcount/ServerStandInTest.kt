/*
 * Drives one view model through guest and registered-user sessions against the in-process
 * ClothServer. Each asynchronous result is polled while the main looper is run. With a guest limit
 * of 1, a single cloud detection uses up the day and the next one is blocked. Registering,
 * claiming and detecting then move the balance and ledger by the server's fixed gift, claim and
 * cost amounts.
 */
package com.evberix.clothcount

import android.os.Looper
import com.evberix.clothcount.network.CloudDetectClient
import com.evberix.clothcount.ui.ClothCountViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The app's own client, driven through the view model as the screens do, against the stand-in. */
class ServerStandInTest : AppTest() {
    /**
     * A limit of 1 lets the second guest detection reach the block.
     */
    override val guestLimit = 1

    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling the main looper runs work posted to it, such as state updates, that would
            // otherwise wait while this thread loops.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test fun answersFollowTheState() {
        val vm = ClothCountViewModel.Factory(app).create(ClothCountViewModel::class.java)
        until { vm.quota.value?.remaining == 1 && vm.pricingTiers.value.isNotEmpty() }
        assertEquals(listOf(CloudDetectClient.Tier(10, 500), CloudDetectClient.Tier(50, 2500), CloudDetectClient.Tier(100, 5000)), vm.pricingTiers.value)

        // Guest: one detection in the cloud, then the quota is gone and /detect answers 429.
        val jpeg = jpegBytes(discBitmap())
        vm.recognizeFromBytes(jpeg)
        until { !vm.isRecognizing.value }
        assertEquals("cloud", vm.recognizeChannel.value)
        assertEquals(6, vm.currentCount.value)
        assertEquals(0, vm.quota.value!!.remaining)
        vm.recognizeFromBytes(jpeg)
        until { vm.quotaBlocked.value }

        // User: register, claim (balance up, ledger row), spend one, upload an edited result.
        vm.register("13500000001", "pass")
        // The register gift of 10 becomes the whole remaining quota.
        until { vm.quota.value?.remaining == 10 }
        vm.claimDaily()
        until { vm.claimMessage.value != null }
        assertEquals(15, vm.credits.value!!.balance)
        vm.recognizeFromBytes(jpeg)
        until { !vm.isRecognizing.value && vm.recognizeChannel.value == "cloud" }
        assertEquals(14, vm.quota.value!!.remaining)
        vm.loadLedger()
        until { vm.ledger.value.size == 3 }
        // Newest first: the gift of 10 gives a balance of 10, the claim of 5 gives 15, and one
        // detection gives 14.
        assertEquals(listOf(-1 to 14, 5 to 15, 10 to 10), vm.ledger.value.map { it.delta to it.balanceAfter })
        vm.addManualMarker(20f, 20f)
        vm.saveCurrent()
        until { server.uploads.isNotEmpty() }
        assertTrue(server.uploads.single().annotations.contains("\"circles\""))

        vm.logout()
        vm.login("13500000001", "wrong")
        until { vm.authMessage.value != null }
        assertEquals("手机号或密码错误", vm.authMessage.value)
    }
}
