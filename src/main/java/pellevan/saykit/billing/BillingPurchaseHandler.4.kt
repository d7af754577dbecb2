package pellevan.saykit.billing

import com.android.billingclient.api.Purchase
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class BillingPurchaseHandler(
) : BillingBase() {

    /**
     * Shared by fetch and confirm, so only one of them runs at a time; the lock stays held for the
     * whole IO call.
     */
    private val mutex = Mutex()

    private companion object {
        fun Purchase.productsOf(): List<String> = products
    }

    suspend fun fetchConfirmedPurchases(): PurchaseResult {
        val method = "queryPurchasedProducts"
        val action = "fetch confirmed"

        return try {
            mutex.withLock {
                withContext(dispatchers.io) {
                    val fetchAction = FetchPurchasesAction(this@BillingPurchaseHandler, method, action)
                    fetchAction.execute()
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so the caller's cancellation propagates instead of being reported as a
            // billing error.
            throw e
        } catch (e: Throwable) {
            logger.warn("GoogleBilling", method, e = e)
            // Any other failure is logged and turned into the result returned from reportError, so
            // only cancellation escapes as an exception.
            reportError(BillingError("$method, exception: ${e.message}"), method, action)
        }
    }

    suspend fun confirmPurchase(
        productId: String,
        productInfo: ProductInfo,
        purchaseToken: String
    ): PurchaseResult {
        val method = "confirmPurchase"
        val step = "accept"
        return try {
            mutex.withLock {
                withContext(dispatchers.io) {
                    val confirmAction = ConfirmPurchaseAction(purchaseToken, this@BillingPurchaseHandler, productInfo)
                    confirmAction.execute()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.warn("GoogleBilling", method, e = e)
            reportError(BillingError("$method, exception: ${e.message}"), method, step)
        }
    }
}
