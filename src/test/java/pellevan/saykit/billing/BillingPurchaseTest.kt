/*
 * Drives BillingManager.fetchProducts and purchase against StandInBillingClient. Products must be
 * mapped per type and stored. A completed purchase must be recorded with its request and
 * analytics. Cancels, store error codes, and missing or offer-less products must map to the
 * library's errors. Pending purchases, recovery of an interrupted purchase and strict verification
 * are covered too. ConfigHolder is process-wide, so each test resets it.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.billing.ProductKind.Consumable
import pellevan.saykit.billing.ProductKind.NonConsumable
import pellevan.saykit.billing.ProductKind.Subscription

@RunWith(RobolectricTestRunner::class)
class BillingPurchaseTest {
    /**
     * The three values reappear on the stored request in another order: "shop" as placement,
     * "banner" as source, "request-1" as requestId.
     */
    private val ids = AccountIds("request-1", "shop", "banner")

    /**
     * Returns only the result part, so tests compare it directly with a PurchaseInfo or an error
     * object.
     */
    private fun BillingFixture.buy(id: String, kind: ProductKind = Consumable, offerToken: String? = null) =
        io { manager.purchase(PurchaseRequest(id, kind), PurchaseOptions(activity, offerToken), ids) }.result

    @After
    fun resetSettings() {
        // ConfigHolder.config is global, so a strict setting from one test would otherwise leak
        // into the next.
        ConfigHolder.config = AppConfig()
    }

    @Test
    fun fetchProductsMapsEachTypeAndStoresThem() {
        val f = BillingFixture()
        f.store.addProduct(inapp("coins"))
        f.store.addProduct(subs("vip"))
        val products = io {
            f.manager.fetchProducts(listOf(PurchaseRequest("coins", Consumable), PurchaseRequest("vip", Subscription)))
        }.result as List<*>
        // The subscription's price comes from its paid monthly phase (4.99), not from the free
        // first phase.
        assertEquals(listOf("coins" to Price(0.99, "USD"), "vip" to Price(4.99, "EUR")), products.map { (it as ProductInfo).id to it.price })
        assertEquals("offer-vip", (products[1] as SubscriptionProduct).firstOffer()?.token)
        assertEquals(setOf("coins", "vip"), f.config.prefs.productIds)
        assertEquals(Subscription, io { f.storage.getProductInfos(listOf("vip")) }.single().productConfig)
    }

    @Test
    fun purchaseCompletesThroughTheStoreAfterTheBackendFallsBack() {
        val f = BillingFixture(api = StandInPurchaseApi())
        f.store.addProduct(subs("vip"))
        val bought = purchase("vip", "tok")
        f.store.completeNextFlow(bought)
        // The receipt (the purchase's JSON) travels as the token.
        assertEquals(PurchaseInfo("vip", Subscription, "EUR", 4.99, "order-tok", bought.originalJson, "sig-tok"), f.buy("vip", Subscription))
        // After a successful purchase the request is stored under the purchase token, together
        // with the AccountIds.
        val request = io { f.storage.getRequestByPurchaseToken("tok", StoreType.Google) }!!
        assertEquals(listOf("shop", "banner", "request-1"), listOf(request.placement, request.source, request.requestId))
        assertEquals("vip", io { loadPurchaseAnalytics(f.storage, "tok") }?.productId)
        assertNotNull(io { f.storage.findPurchase("tok") })
    }

    @Test
    fun unpaidPurchaseIsCanceledAndItsRequestDropped() {
        val f = BillingFixture()
        f.store.addProduct(inapp("coins"))
        // No purchase was queued with completeNextFlow, so the store's flow ends USER_CANCELED and
        // the manager answers UserCanceledError.
        assertEquals(UserCanceledError, f.buy("coins"))
        // A canceled purchase removes its open request, so none is left for the product.
        assertNull(io { f.storage.getRequestById("coins", StoreType.Google) })
    }

    @Test
    fun fetchAndPurchaseBranches() {
        val f = BillingFixture()
        f.store.addProduct(inapp("coins"))
        f.store.addProduct(inapp("gems"))
        f.store.addProduct(subs("bare", offers = ""))
        // An empty id list fails with this message; the queued code below is therefore still
        // unused when the next fetch runs.
        assertEquals("Empty product ids", (io { f.manager.fetchProducts(emptyList()) }.result as BillingError).message)
        // answerNext changes only the next store call, so the fetch fails while later calls get OK
        // again.
        f.store.answerNext(BillingResponseCode.USER_CANCELED)
        assertEquals(UserCanceledError, io { f.manager.fetchProducts(listOf(PurchaseRequest("coins", Consumable))) }.result)
        // The purchase's first store call gets NETWORK_ERROR, which the manager maps to
        // NetworkError.
        f.store.answerNext(BillingResponseCode.NETWORK_ERROR)
        assertEquals(NetworkError, f.buy("coins"))

        // "missing" was never added to the catalogue, so the details query returns nothing.
        assertEquals("Failed to get product", (f.buy("missing") as BillingError).message)
        // "bare" has no subscription offers, so the product cannot be mapped.
        assertEquals("Failed to map product", (f.buy("bare", Subscription) as BillingError).message)
        // State 4 is PENDING, so the flow reports PendingState rather than a purchase.
        f.store.completeNextFlow(purchase("coins", "pending", state = 4))
        assertEquals(PendingState, f.buy("coins"))

        // A canceled flow whose purchase the store owns, unacknowledged and unrecorded, is recovered.
        f.store.addOwned(purchase("gems", "interrupted"))
        // No purchase is queued, so the flow cancels. The store still owns an unacknowledged
        // "gems" purchase with no record, and the manager returns it as the result.
        assertEquals("order-interrupted", (f.buy("gems", NonConsumable) as PurchaseInfo).orderId)

        // With strict verification on and the fixture's null key, a completed purchase is refused
        // with VerificationError.
        ConfigHolder.config = AppConfig(RuntimeConfig(strict_verification_enabled = true))
        f.store.completeNextFlow(purchase("coins", "strict"))
        assertEquals(VerificationError, f.buy("coins"))
    }
}
