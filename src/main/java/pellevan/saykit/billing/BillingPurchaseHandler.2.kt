package pellevan.saykit.billing

import com.android.billingclient.api.Purchase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

internal class BillingPurchaseHandler(dependency: BillingDependency) : BillingBase(dependency) {
    private val mutex = Mutex()

    var pendingLambda: suspend () -> Unit = {}

    private suspend fun fetchAllProducts(): ProductDetailsResult = fetchProducts(ProductIds.all)

    private suspend fun fetchProducts(
        productIds: List<String>
    ): ProductDetailsResult {
        val name = "fetchProducts"
        val operation = "fetch"
        // Cancellation is passed on; any other failure is reported as a billing error
        val result = try {
            Result.success(
                mutex.withLock {
                    withContext(dependency.dispatchers.default) {
                        queryProductDetails(name, productIds, operation)
                    }
                }
            )
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Throwable) {
            Result.failure(exception)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        dependency.logger.error("GoogleBilling", name, throwable = result.exceptionOrNull())
        val exception = result.exceptionOrNull()
        // The failure is logged, then the caller gets whatever handleError returns.
        return handleError(BillingError("$name, exception: ${exception?.message}"), name, operation)
    }

    private suspend fun verifyPurchase(
        lambda: ProductInfo,
        purchase: Purchase
    ) {
        val analytics: DbPurchaseAnalytics? =
            dependency.purchaseRepository.getAnalytics(purchase.purchaseToken)
        // Analytics for this purchase have already been sent
        if (analytics != null && analytics.isSent) {
            return
        }
        var request: DbPurchaseRequest? =
            dependency.purchaseRepository.getRequestByPurchaseToken(purchase.purchaseToken, PurchaseStore.Google)
        // No request is stored under this token, so fall back to the one saved under the product
        // id. If both are missing, the purchase is still tracked, with null placement, source and
        // requestId.
        if (request == null) {
            request = dependency.purchaseRepository.getRequestById(lambda.id, PurchaseStore.Google)
        }
        dependency.purchaseTracker.trackPurchase(
            lambda,
            purchase,
            request?.placement,
            request?.source,
            request?.requestId
        )
        // Marked sent only after trackPurchase returns, so if tracking throws, the token stays
        // unsent and a later call sends it again.
        dependency.purchaseRepository.markAnalyticsSent(purchase.purchaseToken)
    }
}
