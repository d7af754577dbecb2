/*
 * Tests that BillingManager reacts to its connection state. When connected, a completed store flow
 * runs the cleanup lambda. Coming back to the foreground runs a restore that acknowledges newly
 * owned purchases, and then runs cleanup again. When not connected, every public call answers OK
 * with no payload.
 */
package pellevan.saykit.billing

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.billing.ProductKind.Consumable
import android.app.Activity

@RunWith(RobolectricTestRunner::class)
class BillingConnectTest {
    @Test
    fun storeUpdatesAndReturnToForegroundReachCleanup() {
        val f = BillingFixture()
        var cleanups = 0
        // The counter is bumped from billing's own thread, so the checks below poll it with
        // waitFor instead of reading it once.
        f.manager.cleanup = { cleanups++ }
        f.store.addProduct(inapp("coins"))
        f.store.completeNextFlow(purchase("coins", "tok"))
        io { f.manager.purchase(PurchaseRequest("coins", Consumable), PurchaseOptions(f.activity), AccountIds(null, null, null)) }
        waitFor { cleanups == 1 }

        // Back in the foreground with restoreOnConnect, the restore runs and then the pending lambda.
        f.manager.connect(true, true)
        // This owned purchase is unacknowledged and unrecorded, so only the restore triggered by
        // the foreground start can acknowledge it.
        f.store.addOwned(purchase("coins", "owned"))
        Robolectric.buildActivity(Activity::class.java).create().start()
        waitFor { cleanups >= 2 }
        // Queries the store through the library's own billingApi, so the check sees the owned list
        // after the restore's acknowledgement.
        assertEquals(true, io { f.config.billingApi.queryPurchases(ProductType.Inapp) }.purchasesList.all { it.isAcknowledged })
    }

    @Test
    fun notConnectedAnswersOkWithNothing() {
        val f = BillingFixture()
        // Reconnects with both flags false, so the calls below run against a manager that is not
        // connected.
        f.manager.connect(false, false)
        val empty = ProductsResult(null, ResultState.OK)
        val ok = PurchaseResult(ResultState.OK)
        assertEquals(empty, io { f.manager.getNonConfirmedProducts() })
        assertEquals(empty, io { f.manager.restorePurchases() })
        assertEquals(empty, io { f.manager.getConfirmedProducts() })
        // The payload-free calls compare equal to a bare OK status, so a manager that is not
        // connected also returns no BillingError.
        assertEquals(ok, io { f.manager.fetchProducts(listOf(PurchaseRequest("coins", Consumable))) })
        assertEquals(ok, io { f.manager.purchase(PurchaseRequest("coins", Consumable), PurchaseOptions(f.activity), AccountIds(null, null, null)) })
        assertEquals(ok, io { f.manager.confirmPurchase("account", Consumable, "order", "USD") })
    }
}
