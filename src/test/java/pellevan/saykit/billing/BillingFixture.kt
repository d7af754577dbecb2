/*
 * Builds the billing stack for tests and gives helpers for the other billing tests. BillingFixture
 * wires BillingConfig to a StandInBillingClient and connects at once. inapp, subs and purchase
 * build Play Billing objects from JSON. io runs a suspend call and waits for it, and waitFor polls
 * for work done on billing's threads. foreignKey gives a key that matches no purchase.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.Application
import android.util.Base64
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.StandInBillingClient
import com.android.billingclient.api.productDetailsOf
import java.security.KeyPairGenerator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

// The library built as a host app builds it, with the Play store stand-in handed in. Billing runs
// off the test's thread, so the flow's main-thread step runs unconfined.
internal class BillingFixture(
    api: PurchaseApi = PurchaseApi(),
    verification: PurchaseVerification = PurchaseVerification(null),
    tracker: PurchaseAnalyticsTracker? = null,
) {
    val app: Application = RuntimeEnvironment.getApplication()
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).get()
    /**
     * The BillingConfig factory lambda sets this when the config creates its client. Reading it
     * before then throws UninitializedPropertyAccessException.
     */
    lateinit var store: StandInBillingClient
    val config = BillingConfig(
        app,
        { _, listener -> StandInBillingClient(listener).also { store = it } },
        api = api,
        dispatchers = CoroutineContextProvider(main = Dispatchers.Unconfined),
        verification = verification,
        purchaseTracker = tracker ?: PurchaseAnalyticsTracker(Logger()),
    )
    val manager = BillingManager(config)
    /**
     * Casts the config's store to BillingPurchaseHandler, so a config holding another store type
     * makes this getter throw ClassCastException.
     */
    val handler get() = config.store as BillingPurchaseHandler
    /**
     * Tests use config.errorReporter as the purchase storage: they look up requests, product infos
     * and analytics records through it.
     */
    val storage get() = config.errorReporter

    init {
        // Connecting in init means every test starts with a connected manager unless it calls
        // connect again.
        manager.connect(true, false)
    }
}

/**
 * priceAmountMicros 990000 is 0.99 in micro units, which tests expect as Price(0.99, "USD").
 */
fun inapp(id: String) = productDetailsOf(
    """{"productId":"$id","type":"inapp","title":"$id","name":"$id","description":"",
       "oneTimePurchaseOfferDetails":{"priceAmountMicros":990000,"priceCurrencyCode":"USD","formattedPrice":"$0.99"}}"""
)

/**
 * The default offer has a free weekly phase, then a monthly phase of 4990000 micros. Tests expect
 * Price(4.99, "EUR") and the offer token "offer-<id>". Passing "" as offers gives a subscription
 * with no offers.
 */
fun subs(id: String, offers: String = """{"basePlanId":"month","offerIdToken":"offer-$id","offerTags":[],"pricingPhases":[
       {"priceAmountMicros":0,"priceCurrencyCode":"EUR","formattedPrice":"free","billingPeriod":"P1W","recurrenceMode":2,"billingCycleCount":1},
       {"priceAmountMicros":4990000,"priceCurrencyCode":"EUR","formattedPrice":"4,99 €","billingPeriod":"P1M","recurrenceMode":1,"billingCycleCount":0}]}""") =
    productDetailsOf("""{"productId":"$id","type":"subs","title":"$id","name":"$id","description":"","subscriptionOfferDetails":[$offers]}""")

// purchaseState 0 is PURCHASED, 4 PENDING.
fun purchase(id: String, token: String, state: Int = 0, acknowledged: Boolean = false) = Purchase(
    """{"orderId":"order-$token","packageName":"pellevan.saykit","productIds":["$id"],"purchaseTime":1500,
       "purchaseState":$state,"purchaseToken":"$token","quantity":1,"acknowledged":$acknowledged}""",
    "sig-$token",
)

/**
 * runBlocking on Dispatchers.IO blocks the test thread until the suspend block ends, then returns
 * its value or rethrows its exception.
 */
fun <T> io(block: suspend () -> T): T = runBlocking(Dispatchers.IO) { block() }

fun waitFor(condition: () -> Boolean) {
    // The deadline is five seconds, checked every 10 ms. The final assertTrue checks once more, so
    // a condition still false at the deadline fails the test.
    val end = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(10)
    assertTrue(condition())
}

// A public key whose private half is thrown away: no purchase passes it.
fun foreignKey(): String = Base64.encodeToString(
    KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair().public.encoded, Base64.NO_WRAP,
)
