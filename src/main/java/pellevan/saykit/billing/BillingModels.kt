/*
 * Defines the types the billing code passes around: a logger, the errors, result wrappers, product
 * kinds and purchase records. BillingErrors turns a store response code into one of the fixed
 * error objects, or into a new error carrying the code. PurchaseResult carries a value, a plain
 * state or an error in one field, and status and error pick these apart. ProductMapper turns the
 * store's ProductDetails into ProductInfo, converting prices from micros and, for subscriptions,
 * keeping every offer's token.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import kotlin.time.Duration

// Writes every entry to the platform log.
open class Logger {
    open fun log(tag: String, method: String? = null, msg: String? = null, throwable: Throwable? = null) {
        // Method and message are joined with ": " after dropping nulls, so log("GoogleBilling",
        // "consume", "error=x") writes "consume: error=x", and with both null the message is
        // empty.
        Log.i(tag, listOfNotNull(method, msg).joinToString(": "), throwable)
    }
}

object BillingLogger {
    /**
     * Forwards to the given logger with no throwable.
     */
    fun log(logger: Logger, tag: String, method: String?, msg: String?) = logger.log(tag, method, msg)
}

// Writes whole lines under the offerwall's tag.
class ViewLogger : Logger() {
    /**
     * Uses the base log with only msg set, so the line is written without a method prefix.
     */
    fun log(line: String) = log("Offerwall", msg = line)
}

enum class ResultState { OK }

open class BillingError(val message: String) {
    /**
     * Returning the message makes string templates such as "error=$e" show the text.
     */
    override fun toString(): String = message
}

/**
 * Each fixed error is a single object, so callers can compare with == or match with is.
 */
object UserCanceledError : BillingError("User canceled")
object NetworkError : BillingError("Network error")
object ServiceUnavailableError : BillingError("Service unavailable")
object AlreadyOwnedError : BillingError("Item already owned")
object ItemNotOwnedError : BillingError("Item not owned")
object ServiceDisconnectedError : BillingError("Service disconnected")
object PendingState : BillingError("Purchase is pending")
object VerificationError : BillingError("Verification unavailable")
object InvalidPurchaseError : BillingError("Invalid purchase")
object FallbackError : BillingError("Fallback to the store")
class ProductLookupError(message: String) : BillingError(message)

object BillingErrors {
    /**
     * Unlisted codes, OK among them, fall to the else branch; with msg "query" and a code of n,
     * the message reads "query, code=n".
     */
    fun from(result: BillingResult, msg: String): BillingError = when (result.responseCode) {
        BillingResponseCode.USER_CANCELED -> UserCanceledError
        BillingResponseCode.NETWORK_ERROR -> NetworkError
        // Two different store codes map to the same error.
        BillingResponseCode.BILLING_UNAVAILABLE, BillingResponseCode.SERVICE_UNAVAILABLE -> ServiceUnavailableError
        BillingResponseCode.ITEM_ALREADY_OWNED -> AlreadyOwnedError
        BillingResponseCode.ITEM_NOT_OWNED -> ItemNotOwnedError
        BillingResponseCode.SERVICE_DISCONNECTED -> ServiceDisconnectedError
        else -> BillingError("$msg, code=${result.responseCode}")
    }
}

/**
 * result may be a value, a BillingError or a ResultState; error is non-null only in the second
 * case.
 */
data class PurchaseResult(val result: Any?) {
    val error: BillingError? get() = result as? BillingError

    // The error or plain state the result carries; null for a value.
    fun status(): Any? = if (result is BillingError || result is ResultState) result else null
}

typealias BillingRequest = suspend () -> PurchaseResult

/**
 * Only a passed result carries a signature; the other two are single objects.
 */
sealed class VerificationResult
class VerificationPassed(val purchaseSignature: String) : VerificationResult()
object VerificationFailed : VerificationResult()
object VerificationUnavailable : VerificationResult()

/**
 * The three outcomes are single objects with no data.
 */
sealed class RetryOutcome
object NothingToRetry : RetryOutcome()
object QueryResult : RetryOutcome()
object QueryFailed : RetryOutcome()

enum class RetryReason { Reconfirm }

/**
 * Each constant holds the store's own product type string, which BillingApi passes to the client.
 */
enum class ProductType(val type: String) {
    Inapp(BillingClient.ProductType.INAPP),
    Subscription(BillingClient.ProductType.SUBS),
}

// The kind of a product: the first is consumed, the others acknowledged.
enum class ProductKind(val type: ProductType) {
    Consumable(ProductType.Inapp),
    /**
     * Consumable and NonConsumable share the in-app type, so only the kind tells which purchases
     * are consumed.
     */
    NonConsumable(ProductType.Inapp),
    Subscription(ProductType.Subscription),
}

enum class StoreType { Google }

object ProductTypes {
    /**
     * Returns the store type fixed on the kind's constant.
     */
    fun toGoogle(kind: ProductKind): ProductType = kind.type
}

data class PurchaseRequest(val productId: String, val kind: ProductKind)

/**
 * A null offerToken means BillingApi sets no offer token on the launch.
 */
class PurchaseOptions(val activity: Activity, val offerToken: String? = null)

data class AccountIds(val requestId: String?, val placement: String?, val source: String?)

data class Price(val amount: Double, val currencyCode: String)

/**
 * kind may be null, as for product info stored without a kind.
 */
open class ProductInfo(val id: String, val kind: ProductKind?, val price: Price)

class SubscriptionOffer(val token: String)

class SubscriptionProduct(
    id: String,
    kind: ProductKind?,
    price: Price,
    val offers: List<SubscriptionOffer>,
) : ProductInfo(id, kind, price) {
    /**
     * Null when the list is empty; products built by ProductMapper always have at least one offer.
     */
    fun firstOffer(): SubscriptionOffer? = offers.firstOrNull()
}

object ProductMapper {
    // In-app products take the one-time offer's price; subscriptions the last phase of their
    // first offer, with every offer's token.
    fun toProductInfo(details: ProductDetails, kind: ProductKind?, type: ProductType): ProductInfo? =
        when (type) {
            // An in-app product without one-time offer details maps to null.
            ProductType.Inapp -> details.oneTimePurchaseOfferDetails?.let {
                // Prices come in micros, so 1990000 micros becomes 1.99.
                ProductInfo(details.productId, kind, Price(it.priceAmountMicros / 1_000_000.0, it.priceCurrencyCode))
            }
            // A subscription with a null or empty offer list maps to null.
            ProductType.Subscription -> details.subscriptionOfferDetails?.takeIf { it.isNotEmpty() }?.let { offers ->
                val phase = offers.first().pricingPhases.pricingPhaseList.last()
                SubscriptionProduct(
                    details.productId,
                    kind,
                    Price(phase.priceAmountMicros / 1_000_000.0, phase.priceCurrencyCode),
                    offers.map { SubscriptionOffer(it.offerToken) },
                )
            }
        }
}

data class PurchaseData(val productId: String, val orderId: String?, val token: String, val signature: String)

/**
 * verified records whether verification passed for this purchase.
 */
data class VerifiedPurchase(val product: ProductInfo, val transaction: PurchaseData, val verified: Boolean)

data class PurchaseInfo(
    val id: String,
    val productType: ProductKind,
    val currencyCode: String,
    val amount: Double,
    val orderId: String?,
    val token: String,
    val signature: String,
)

data class SubscriptionPurchase(val productId: String, val purchaseTime: Duration, val token: String)

data class OwnedPurchases(val productIds: List<String>, val subscriptions: List<SubscriptionPurchase>)

/**
 * Both fields are untyped, so a caller must cast them.
 */
data class ProductsResult(val products: Any?, val status: Any?)

/**
 * Null counts as false.
 */
fun isTrue(value: Boolean?): Boolean = value == true

/**
 * Null becomes false; true and false are returned unchanged.
 */
fun Boolean?.orFalse(): Boolean = this ?: false
