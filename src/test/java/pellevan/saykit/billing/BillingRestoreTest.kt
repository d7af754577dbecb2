/*
 * Tests restorePurchases, getNonConfirmedProducts, getConfirmedProducts and confirmPurchase over
 * store-owned purchases. A restore must acknowledge and list owned items and then run the cleanup
 * lambda. Acknowledged purchases count as confirmed and unacknowledged ones as non-confirmed,
 * until confirmPurchase settles them by order id. Store errors, failed or strict verification, and
 * a product that cannot be mapped change what is returned.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import kotlin.time.Duration.Companion.milliseconds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.billing.ProductKind.Consumable

@RunWith(RobolectricTestRunner::class)
class BillingRestoreTest {
    // One unacknowledged in-app purchase and one acknowledged subscription.
    private fun ownedTwo(verification: PurchaseVerification = PurchaseVerification(null)) = BillingFixture(verification = verification).apply {
        // The products must be in the catalogue: StandInBillingClient finds a purchase's type
        // through it, and an owned purchase with no known product is never returned by a query.
        store.addProduct(inapp("coins"))
        store.addProduct(subs("vip"))
        store.addOwned(purchase("coins", "t1"))
        store.addOwned(purchase("vip", "t2", acknowledged = true))
    }

    @After
    fun resetSettings() {
        ConfigHolder.config = AppConfig()
    }

    @Test
    fun restoreAcknowledgesAndListsOwnedPurchasesThenRunsThePendingLambda() {
        val f = ownedTwo()
        var cleaned = false
        f.manager.cleanup = { cleaned = true }
        val restored = io { f.manager.restorePurchases() }
        // The in-app item is listed by id only. The subscription carries its purchase time (1500
        // ms in the purchase helper) and its token.
        assertEquals(OwnedPurchases(listOf("coins"), listOf(SubscriptionPurchase("vip", 1500.milliseconds, "t2"))), restored.products)
        // The restore acknowledges the unacknowledged "coins" purchase in the store itself.
        assertTrue(io { f.config.billingApi.queryPurchases(ProductType.Inapp) }.purchasesList.single().isAcknowledged)
        // Cleanup runs after the restore on another thread, so the flag is polled.
        waitFor { cleaned }
    }

    @Test
    fun nonConfirmedAndConfirmedPurchases() {
        val f = ownedTwo()
        val nonConfirmed = io { f.manager.getNonConfirmedProducts() }.products as List<*>
        // Only the unacknowledged "coins" is non-confirmed. With the fixture's null key it is
        // returned with verified false.
        assertEquals(listOf("coins" to false), nonConfirmed.map { (it as VerifiedPurchase).product.id to it.verified })
        // Listing non-confirmed purchases also stores an analytics record for each one.
        assertEquals("coins", io { loadPurchaseAnalytics(f.storage, "t1") }?.productId)

        val confirmed = io { f.manager.getConfirmedProducts() }.products as List<*>
        assertEquals(listOf("vip" to "t2"), confirmed.map { val (p, t) = it as Pair<*, *>; (p as ProductInfo).id to (t as com.android.billingclient.api.Purchase).purchaseToken })

        // The order id follows the purchase helper's "order-<token>". Confirming it settles
        // "coins", so the next listing is empty.
        assertEquals(PurchaseResult(true), io { f.manager.confirmPurchase("account", Consumable, "order-t1", "USD") })
        assertEquals(emptyList<Any>(), io { f.manager.getNonConfirmedProducts() }.products)
    }

    @Test
    fun failuresAndStrictVerification() {
        val f = ownedTwo()
        // The single queued code fails the restore's first store query, and the whole restore
        // returns ServiceUnavailableError with no products.
        f.store.answerNext(BillingResponseCode.SERVICE_UNAVAILABLE)
        assertEquals(ProductsResult(null, ServiceUnavailableError), io { f.manager.restorePurchases() })

        // An explicit failed verification drops the purchase from a restore.
        val keyed = ownedTwo(PurchaseVerification(foreignKey()))
        // With a key that matches no signature, both owned purchases fail verification and the
        // restore lists nothing.
        assertEquals(OwnedPurchases(emptyList(), emptyList()), io { keyed.manager.restorePurchases() }.products)

        ConfigHolder.config = AppConfig(RuntimeConfig(strict_verification_enabled = true))
        // Under strict verification with no key, unverifiable purchases are left out of the
        // non-confirmed list.
        assertEquals(emptyList<Any>(), io { f.manager.getNonConfirmedProducts() }.products)

        // A subscription offer without pricing phases makes the mapping throw.
        f.store.addProduct(subs("broken", """{"basePlanId":"m","offerIdToken":"o","offerTags":[],"pricingPhases":[]}"""))
        // The owned purchase needs the "broken" product. Its offer has no pricing phases, so
        // mapping it throws, and the exception becomes a BillingError with this prefix.
        f.store.addOwned(purchase("broken", "t3"))
        val error = io { f.manager.getNonConfirmedProducts() }.status as BillingError
        assertTrue(error.message, error.message.startsWith("queryNonConfirmedPurchases, exception:"))
    }
}
