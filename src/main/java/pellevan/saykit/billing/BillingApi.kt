/*
 * Wraps one BillingClient in suspend calls and relays the store's purchase updates. The client is
 * built by the factory with this object as its purchases listener, and every query, consume,
 * acknowledge and launch first awaits connect, which reuses a ready client or starts a connection
 * under a mutex. Store callbacks land in a shared flow with no replay. launchFlow subscribes to
 * that flow before launching the purchase screen, so the update the launch produces is not missed.
 */
package pellevan.saykit.billing

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.consumePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * purchases is null when the store sends no list, and launchFlow also leaves it null when the
 * launch itself failed.
 */
class BillingFlowResult(val billingResult: BillingResult, val purchases: List<Purchase>?)

// Wraps the BillingClient: connects on demand and passes the store's purchase updates on.
class BillingApi(
    clientFactory: (PurchasesUpdatedListener) -> BillingClient,
    private val main: CoroutineContext,
) : PurchasesUpdatedListener {
    /**
     * Passing this registers onPurchasesUpdated as the one listener for every purchase the client
     * reports.
     */
    private val client: BillingClient = clientFactory(this)
    /**
     * Without replay, an update reaches only collectors subscribed when it is emitted; once 16 are
     * buffered for a slow collector, tryEmit returns false and that update is dropped.
     */
    private val updates = MutableSharedFlow<BillingFlowResult>(extraBufferCapacity = 16)
    /**
     * Holding the lock across the whole setup means concurrent callers wait for one connection
     * attempt instead of each calling startConnection.
     */
    private val mutex = Mutex()

    val purchaseUpdates: SharedFlow<BillingFlowResult> = updates

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        // tryEmit is used because this callback cannot suspend.
        updates.tryEmit(BillingFlowResult(result, purchases))
    }

    /**
     * Returns a built OK result when the client is already ready; otherwise it returns whatever
     * result the store's setup callback delivers.
     */
    suspend fun connect(): BillingResult = mutex.withLock {
        if (client.isReady) return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    // The check keeps a caller that has already been cancelled from being resumed.
                    if (cont.isActive) cont.resume(result)
                }

                // Nothing is done on disconnect; the next connect sees isReady false and connects
                // again.
                override fun onBillingServiceDisconnected() = Unit
            })
        }
    }

    suspend fun queryPurchases(type: ProductType): PurchasesResult {
        connect()
        return client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type.type).build())
    }

    suspend fun queryProductDetails(ids: List<String>, type: ProductType): ProductDetailsResult {
        connect()
        // Every id is given the same product type, so one call covers either in-app products or
        // subscriptions, never both.
        val products = ids.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(type.type).build()
        }
        return client.queryProductDetails(QueryProductDetailsParams.newBuilder().setProductList(products).build())
    }

    suspend fun consumePurchase(token: String): BillingResult {
        connect()
        // Only the BillingResult of the consume result is passed back; the returned token is
        // dropped.
        return client.consumePurchase(ConsumeParams.newBuilder().setPurchaseToken(token).build()).billingResult
    }

    suspend fun acknowledgePurchase(token: String): BillingResult {
        connect()
        return client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build())
    }

    // Returns the store's next purchase update, or the launch result alone when the flow didn't start.
    suspend fun launchFlow(details: ProductDetails, offerToken: String?, activity: Activity): BillingFlowResult {
        connect()
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        offerToken?.let { product.setOfferToken(it) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product.build())).build()
        return coroutineScope {
            // UNDISPATCHED starts collecting at once, so the subscription exists before
            // launchBillingFlow runs; an update arriving sooner would otherwise be lost because
            // the flow has no replay.
            val next = async(start = CoroutineStart.UNDISPATCHED) { updates.first() }
            // launchBillingFlow is run on the main context passed to the constructor, whatever
            // thread called launchFlow.
            val result = withContext(main) { client.launchBillingFlow(activity, params) }
            if (result.responseCode == BillingResponseCode.OK) {
                // first() takes whichever update arrives next, whatever purchase it belongs to.
                next.await()
            } else {
                // The waiting collector is cancelled so that coroutineScope can return rather than
                // wait for an update that will not come.
                next.cancel()
                BillingFlowResult(result, null)
            }
        }
    }
}
