/*
 * Persists billing state through BillingDatabase DAOs and prefs, and builds the store actions on
 * top of it. A purchase request is saved open with a null token, and later either gets its
 * purchase token or is reopened. That token then keys the validation, analytics and
 * failed-confirmation rows. ConfirmPurchaseAction turns each confirmation outcome into a settled
 * validation row or a stored failure, and ReconfirmationHelper later retries the stored failures
 * and publishes the outcome. The BillingManager extensions at the end cast the manager's store to
 * BillingPurchaseHandler and convert its PurchaseResult into a ProductsResult.
 */
package pellevan.saykit.billing

// Storage and the actions built on it. PurchaseAnalyticsTracker and PurchaseApi are in-project
// stand-ins for the maker's analytics and purchase backends: the tracker logs each event, and the
// purchase backend is not available, so purchases go through the store.

import android.util.Base64
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import kotlin.time.Duration
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import pellevan.saykit.feature.purchase.data.db.BillingDatabase
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

// Blocking: every caller is already off the main thread.
class PurchaseStorage(
    private val db: BillingDatabase,
    private val tracker: PurchaseAnalyticsTracker,
    private val prefs: Prefs,
) {
    /**
     * A getter rather than a stored DAO, so every access asks the database again; it is internal
     * so that loadPurchaseAnalytics and markPurchaseTracked can reach it.
     */
    internal val analytics get() = db.purchaseAnalyticsDao()

    /**
     * The event map always has both keys; a null operation stays in the map as a null value.
     */
    fun reportError(error: BillingError, operation: String?) =
        tracker.track("billing_error", mapOf("error" to error.message, "operation" to operation))

    fun storeProductIds(ids: List<String>) {
        // Converting to a set drops duplicate ids and does not keep the list's order.
        prefs.productIds = ids.toSet()
    }

    /**
     * Only each product's id and kind are stored, and the upsert means a product saved again
     * overwrites the kind it had before.
     */
    fun saveProducts(products: List<ProductInfo>) =
        db.productInfoDao().upsertAll(products.map { DbProductInfo(it.id, it.kind) })

    /**
     * Reads every row and filters in memory; ids that were never saved are simply absent, and an
     * empty id list gives an empty result.
     */
    fun getProductInfos(ids: List<String>): List<DbProductInfo> =
        db.productInfoDao().getAll().filter { it.productId in ids }

    /**
     * googlePurchase calls this before launching the billing flow, with a null token, so the
     * request starts open.
     */
    fun saveRequest(request: DbPurchaseRequest) = db.purchaseRequestDao().insert(request)

    /**
     * The row is found by product id plus the createdAt it was saved with, so callers must pass
     * the exact Duration they gave to saveRequest.
     */
    fun confirmPurchase(productId: String, createdAt: Duration, purchaseToken: String) =
        db.purchaseRequestDao().setToken(productId, createdAt, purchaseToken)

    // Keeps the request open, so a purchase completed later still finds its attribution.
    fun retryConfirmation(productId: String, createdAt: Duration) =
        db.purchaseRequestDao().setToken(productId, createdAt, null)

    /**
     * Finds the request a purchase closed, which joins a completed purchase back to its placement,
     * source and request id.
     */
    fun getRequestByPurchaseToken(purchaseToken: String, store: StoreType): DbPurchaseRequest? =
        db.purchaseRequestDao().getByToken(purchaseToken, store)

    /**
     * Matches only requests that have no token, so a request already closed by confirmPurchase is
     * never returned here.
     */
    fun getRequestById(productId: String, store: StoreType): DbPurchaseRequest? =
        db.purchaseRequestDao().getLastOpen(productId, store)

    /**
     * deleteOpen takes no store, so open requests for the product are removed in every store.
     */
    fun cancelPurchase(productId: String) = db.purchaseRequestDao().deleteOpen(productId)

    /**
     * The first record for a token wins, so saving the same purchase again does not reset its
     * tracked flag.
     */
    fun savePurchase(record: DbPurchaseAnalytics) = analytics.insertIgnore(record)

    /**
     * A non-null row means the token was completed or settled; googlePurchase treats null as a
     * purchase not yet handled.
     */
    fun findPurchase(purchaseToken: String): DbPurchaseValidation? = db.validationDao().get(purchaseToken)

    /**
     * Writes a null type; markResolved later overwrites the same token's row with the product
     * kind.
     */
    fun markCompleted(purchaseToken: String) = db.validationDao().upsert(DbPurchaseValidation(purchaseToken, null))

    fun markResolved(purchaseToken: String, type: ProductKind) =
        db.validationDao().upsert(DbPurchaseValidation(purchaseToken, type))

    fun fetchFailedConfirmations(): List<DbFailedConfirmation> = db.failedConfirmationDao().getAll()

    /**
     * Replaces the whole table, so callers read the list, edit it and write all of it back, as
     * ConfirmPurchaseAction does.
     */
    fun saveFailedConfirmations(items: List<DbFailedConfirmation>) = db.failedConfirmationDao().replaceAll(items)
}

fun loadPurchaseAnalytics(storage: PurchaseStorage, purchaseToken: String): DbPurchaseAnalytics? =
    storage.analytics.get(purchaseToken)

/**
 * After this the stored record's isTracked returns true.
 */
fun markPurchaseTracked(storage: PurchaseStorage, purchaseToken: String) = storage.analytics.markTracked(purchaseToken)

// Stand-in for the maker's analytics backend: logs each event. A backend overrides track.
open class PurchaseAnalyticsTracker(private val logger: Logger) {
    // The default sends the event name and the map's toString to the logger under the
    // "PurchaseAnalytics" tag.
    open fun track(event: String, data: Map<String, Any?>) = logger.log("PurchaseAnalytics", event, data.toString())

    // Null attribution values stay in the event map as nulls instead of being dropped.
    fun trackPurchase(product: ProductInfo, purchase: Purchase, placement: String?, source: String?, requestId: String?) =
        track(
            "purchase",
            mapOf(
                "product" to product.id, "token" to purchase.purchaseToken,
                "placement" to placement, "source" to source, "request_id" to requestId,
            ),
        )
}

/**
 * Uses the same "purchase" event name as the member trackPurchase, but it carries price, currency,
 * token and signature instead of the product and attribution.
 */
fun trackPurchase(tracker: PurchaseAnalyticsTracker, price: Double, currency: String, purchaseToken: String, signature: String) =
    tracker.track("purchase", mapOf("price" to price, "currency" to currency, "token" to purchaseToken, "signature" to signature))

// Checks the store's RSA signature over the purchase with the app's Play public key.
class PurchaseVerification(private val base64Key: String?) {
    // The signature must cover the exact bytes of originalJson; Kotlin's toByteArray encodes them
    // as UTF-8.
    fun verify(
        price: Double,
        currency: String,
        productId: String,
        purchaseToken: String,
        signature: String,
        originalJson: String,
    ): VerificationResult {
        // With no key nothing is checked; the caller decides what an unavailable result means, as
        // googlePurchase does with its strict setting.
        val key = base64Key ?: return VerificationUnavailable
        // runCatching turns any exception into false, whether from bad Base64, a key that is not
        // an X.509 RSA key or a malformed signature, so these count as failed just like a
        // mismatch.
        val passed = runCatching {
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(publicKey)
                update(originalJson.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        }.getOrDefault(false)
        // Only a pass carries data, the checked signature; the other two results are plain
        // markers.
        return if (passed) VerificationPassed(signature) else VerificationFailed
    }
}

// The maker's purchase backend; with none configured it is not available.
open class PurchaseApi {
    /**
     * With the default false, callers never call purchase here and take the store path instead.
     */
    open fun isAvailable(): Boolean = false

    open fun getPurchaseToken(): String? = null

    open suspend fun purchase(product: ProductInfo, token: String, options: PurchaseOptions, accountIds: AccountIds): PurchaseResult? =
        null
}

/**
 * Retries the stored failed confirmations and reports each result that did something on
 * reconfirmFlow.
 */
internal class ReconfirmationHelper(val components: BillingConfig) : ProductStorage {
    /**
     * With no replay, an outcome emitted while nobody collects is lost; the one extra buffer slot
     * lets emit return at once while one outcome waits for slow collectors.
     */
    private val outcomes = MutableSharedFlow<RetryOutcome>(extraBufferCapacity = 1)
    val reconfirmFlow: SharedFlow<RetryOutcome> = outcomes

    suspend fun reconfirmPurchases() {
        // The configured store must be a BillingPurchaseHandler; any other store type throws
        // ClassCastException here.
        val handler = components.store as BillingPurchaseHandler
        val outcome = handler.runExclusive { PurchaseResult(handler.retryFailedConfirmations(RetryReason.Reconfirm)) }.result
        // NothingToRetry is never emitted, so collectors only see real retries, for example
        // QueryFailed when a stored confirmation fails again.
        if (outcome != NothingToRetry) outcomes.emit(outcome as RetryOutcome)
    }
}

// Acknowledged purchases of every type, each paired with its product.
internal class FetchPurchasesAction(
    private val handler: BillingPurchaseHandler,
    private val method: String,
    private val operation: String,
) {
    /**
     * Types are queried in turn, and the first failed query returns the handler's error result,
     * discarding pairs already collected for earlier types.
     */
    suspend fun execute(): PurchaseResult {
        val found = mutableListOf<Pair<ProductInfo, Purchase>>()
        for (type in ProductType.entries) {
            val (purchasesResult, purchases) = handler.billingApi().queryPurchases(type)
            if (purchasesResult.responseCode != BillingResponseCode.OK) {
                return handler.handleError(BillingErrors.from(purchasesResult, "$method, ${type.type}, query purchases"), method, operation)
            }
            // Pending purchases, and purchased ones not yet acknowledged, are left out.
            val confirmed = purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && it.isAcknowledged }
            val ids = confirmed.flatMap { it.products }
            // A type with no confirmed purchases skips the product-details query entirely.
            if (ids.isEmpty()) continue
            val (detailsResult, details) = handler.billingApi().queryProductDetails(ids, type)
            if (detailsResult.responseCode != BillingResponseCode.OK) {
                return handler.handleError(BillingErrors.from(detailsResult, "$method, ${type.type}, query products"), method, operation)
            }
            val infos = handler.purchaseStorage().getProductInfos(ids)
            // Each id is paired using the stored infos and the fetched details; ids that cannot be
            // matched are dropped by mapNotNull.
            found += ids.mapNotNull { PurchaseQueryContinuation.matchPurchaseWithDetails(confirmed, infos, details, type, it) }
        }
        return PurchaseResult(found)
    }
}

// Accepts the purchase; a success is recorded as settled, a transient failure kept for a retry.
internal class ConfirmPurchaseAction(
    private val purchaseToken: String,
    private val handler: BillingPurchaseHandler,
    private val kind: ProductKind,
) {
    suspend fun execute(): PurchaseResult {
        val result = handler.acceptPurchase(purchaseToken, kind)
        val storage = handler.purchaseStorage()
        // On success the token is settled with its kind. On a transient error the token's old row
        // is removed before the new one is appended, so each token appears at most once; for
        // example, stored [a, t2] followed by another failure of t2 gives [a, t2]. Any other error
        // changes nothing in storage.
        when (result.error) {
            null -> storage.markResolved(purchaseToken, kind)
            is NetworkError, is ServiceUnavailableError, is ServiceDisconnectedError -> storage.saveFailedConfirmations(
                storage.fetchFailedConfirmations().filter { it.token != purchaseToken } + DbFailedConfirmation(purchaseToken, kind)
            )
            else -> Unit
        }
        // The result is returned unchanged, so callers see the store's error even when it was
        // stored for a retry.
        return result
    }
}

private val BillingManager.handler get() = store as BillingPurchaseHandler

/**
 * An error result becomes a null payload; a null status() falls back to ResultState.OK.
 */
fun PurchaseResult.toProductsResult(): ProductsResult = ProductsResult(result.takeUnless { it is BillingError }, status() ?: ResultState.OK)

internal suspend fun BillingManager.queryNonConfirmedProducts(): ProductsResult =
    handler.queryNonConfirmedPurchases().toProductsResult()

internal suspend fun BillingManager.queryRestoredPurchases(): ProductsResult = handler.restorePurchases().toProductsResult()

internal suspend fun BillingManager.queryConfirmedProducts(): ProductsResult = handler.fetchConfirmedPurchases().toProductsResult()

internal suspend fun BillingManager.fetchProductsFromStore(products: List<PurchaseRequest>): PurchaseResult =
    handler.fetchProducts(products)

internal fun BillingManager.logResult(method: String, result: Any) = BillingLogger.log(logger, "BillingManager", method, "result=$result")

// The order id is looked up among the owned purchases; an unknown id is taken as the token itself.
internal suspend fun BillingManager.confirmInStore(
    accountId: String,
    orderId: String,
    kind: ProductKind,
    orderPriceCurrencyCode: String,
): PurchaseResult {
    // Writing a new account into accountFlow is what, per BillingConfirmTest, leads to stored
    // failed confirmations being retried.
    handler.components.accountStore.accountFlow.value = accountId
    // Only owned purchases of the kind's store type are searched, and the first one with a
    // matching order id is used.
    val purchase = handler.billingApi().queryPurchases(kind.type).purchasesList.firstOrNull { it.orderId == orderId }
    // With no match, the order id is used as both the product id and the token; for example, "t2"
    // in the test confirms token t2.
    return handler.confirmPurchase(purchase?.products?.firstOrNull() ?: orderId, kind, purchase?.purchaseToken ?: orderId)
}
