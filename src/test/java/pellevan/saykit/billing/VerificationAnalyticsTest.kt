/*
 * Checks BillingPurchaseHandler's verification outcomes and its analytics sending. Verification
 * gives null when it is turned off, VerificationUnavailable without a key and VerificationFailed
 * with a key that matches nothing. Analytics go out once, only for saved purchases that are not
 * pending, and a record is marked tracked only after the tracker returns without throwing.
 */
package pellevan.saykit.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VerificationAnalyticsTest {
    private val product = ProductInfo("coins", ProductKind.Consumable, Price(0.99, "USD"))

    @Test
    fun verificationIsOffUnavailableOrFailed() {
        val bought = purchase("coins", "t1")
        val unkeyed = BillingFixture().handler
        assertEquals(VerificationUnavailable, io { unkeyed.verifyPurchase(bought, product) })
        // Turning verification off makes verifyPurchase return null instead of any outcome.
        unkeyed.verificationEnabled = false
        assertNull(io { unkeyed.verifyPurchase(bought, product) })

        val keyed = BillingFixture(verification = PurchaseVerification(foreignKey())).handler
        // foreignKey's private half was discarded, so "sig-t1" can never verify against it.
        assertEquals(VerificationFailed, io { keyed.verifyPurchase(bought, product) })
    }

    @Test
    fun analyticsAreSentOnceForTrackableRecordsAndOnlyMarkedAfterSending() {
        val events = mutableListOf<Map<String, Any?>>()
        var failing = false
        val tracker = object : PurchaseAnalyticsTracker(Logger()) {
            override fun track(event: String, data: Map<String, Any?>) {
                // check throws IllegalStateException while failing is set, which stands for a
                // tracker call that fails.
                check(!failing) { "backend down" }
                if (event == "purchase") events += data
            }
        }
        val handler = BillingFixture(tracker = tracker).handler
        // runCatching keeps a throwing tracker from failing the test, so the later lines can check
        // what was stored.
        val send = { p: com.android.billingclient.api.Purchase ->
            runCatching { io { handler.sendPurchaseAnalytics(product, p, VerificationPassed(p.signature)) } }
        }
        val bought = purchase("coins", "t1")
        val pending = purchase("coins", "t2", state = 4)
        val unlucky = purchase("coins", "t3")
        // Only these three get analytics records. The "unrecorded" purchase sent below has none.
        io { listOf(bought, pending, unlucky).forEach { handler.savePurchase(product, it) } }

        send(bought)
        send(bought)
        send(pending)
        send(purchase("coins", "unrecorded"))
        // One event only: the repeat send of t1 is skipped as already tracked, the pending t2 is
        // not sent, and the unrecorded purchase has no record.
        assertEquals(listOf(mapOf("price" to 0.99, "currency" to "USD", "token" to "t1", "signature" to "sig-t1")), events)
        assertEquals(true, io { loadPurchaseAnalytics(handler.purchaseStorage(), "t1") }?.isTracked())

        failing = true
        send(unlucky)
        // The tracker threw for t3, so its record stays untracked and a later send can try again.
        assertEquals(false, io { loadPurchaseAnalytics(handler.purchaseStorage(), "t3") }?.isTracked())
    }
}
