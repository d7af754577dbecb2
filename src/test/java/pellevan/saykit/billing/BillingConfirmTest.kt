/*
 * Robolectric tests of purchase confirmation against BillingFixture's store. They check that a
 * consumable is consumed and a subscription acknowledged, that a network failure is stored and
 * later settled after an account change, and how errors map and retries behave. Store answers
 * queued with answerNext decide which store calls fail.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pellevan.saykit.billing.ProductKind.Consumable
import pellevan.saykit.billing.ProductKind.NonConsumable
import pellevan.saykit.billing.ProductKind.Subscription
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

@RunWith(RobolectricTestRunner::class)
class BillingConfirmTest {
    /**
     * Reads the store's current owned purchases of one type.
     */
    private fun BillingFixture.owned(type: ProductType) = io { config.billingApi.queryPurchases(type) }.purchasesList

    @Test
    fun confirmConsumesAConsumableAndAcknowledgesASubscription() {
        val f = BillingFixture()
        f.store.addProduct(inapp("coins"))
        f.store.addProduct(subs("vip"))
        f.store.addOwned(purchase("coins", "t1"))
        f.store.addOwned(purchase("vip", "t2"))
        assertEquals(PurchaseResult(true), io { f.manager.confirmPurchase("account", Consumable, "order-t1", "USD") })
        // The consumable was consumed, so no in-app purchase is owned any more.
        assertEquals(emptyList<Any>(), f.owned(ProductType.Inapp))
        // An order id the store doesn't know is taken as the token.
        assertEquals(PurchaseResult(true), io { f.manager.confirmPurchase("account", Subscription, "t2", "EUR") })
        assertTrue(f.owned(ProductType.Subscription).single().isAcknowledged)
        // The settled token is stored with the kind it was confirmed as.
        assertEquals(Subscription, io { f.storage.findPurchase("t2") }?.type)
    }

    @Test
    fun networkFailureIsStoredAndSettledOnAnAccountChange() {
        val f = BillingFixture()
        var cleaned = false
        f.manager.cleanup = { cleaned = true }
        f.store.addProduct(subs("vip"))
        f.store.addOwned(purchase("vip", "t2"))
        // The first two store calls succeed and the third fails with NETWORK_ERROR, so
        // ConfirmPurchaseAction stores t2 for a retry.
        listOf(BillingResponseCode.OK, BillingResponseCode.OK, BillingResponseCode.NETWORK_ERROR).forEach { f.store.answerNext(it) }
        assertEquals(NetworkError, io { f.manager.confirmPurchase("first", Subscription, "order-t2", "EUR") }.result)
        assertEquals(listOf(DbFailedConfirmation("t2", Subscription)), io { f.storage.fetchFailedConfirmations() })

        // A different account id leads to the stored failure being retried; waitFor blocks until
        // the cleanup hook has run.
        io { f.manager.confirmPurchase("second", Consumable, "unknown", "USD") }
        waitFor { cleaned }
        assertTrue(f.owned(ProductType.Subscription).single().isAcknowledged)
        assertEquals(emptyList<Any>(), io { f.storage.fetchFailedConfirmations() })
    }

    @Test
    fun confirmAndRetryBranches() {
        val f = BillingFixture()
        f.store.addProduct(inapp("gems"))
        f.store.addOwned(purchase("gems", "acked", acknowledged = true))
        f.store.addOwned(purchase("gems", "pending", state = 4))
        // An unknown order and a pending purchase both give ItemNotOwnedError, while an
        // acknowledged one gives AlreadyOwnedError.
        assertEquals(ItemNotOwnedError, io { f.manager.confirmPurchase("a", NonConsumable, "missing", "USD") }.result)
        assertEquals(ItemNotOwnedError, io { f.manager.confirmPurchase("a", NonConsumable, "pending", "USD") }.result)
        assertEquals(AlreadyOwnedError, io { f.manager.confirmPurchase("a", NonConsumable, "acked", "USD") }.result)

        val retry = suspend { f.handler.retryFailedConfirmations(RetryReason.Reconfirm) }
        // With no stored failures the retry reports NothingToRetry.
        assertEquals(NothingToRetry, io(retry))
        val stored = listOf(DbFailedConfirmation("gone", Consumable), DbFailedConfirmation("acked-later", NonConsumable))
        io { f.storage.saveFailedConfirmations(stored) }
        // The first settles as not owned; the second fails again and stays.
        f.store.answerNext(BillingResponseCode.OK)
        f.store.answerNext(BillingResponseCode.SERVICE_DISCONNECTED)
        // The overall result is QueryFailed because one retry failed; only that row remains, and
        // the settled "gone" row gets its validation with its stored kind.
        assertEquals(QueryFailed, io(retry))
        assertEquals(listOf(stored[1]), io { f.storage.fetchFailedConfirmations() })
        assertEquals(Consumable, io { f.storage.findPurchase("gone") }?.type)
    }
}
