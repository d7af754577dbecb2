/*
 * Collects purchases of every product type that are bought but neither acknowledged nor stored,
 * then saves, verifies and returns the accepted ones. For each type it queries purchases, filters
 * them, queries product details for their ids and reads stored product configs. It then pairs each
 * id with a purchase and a mapped product info. A user cancel ends the whole query at once; other
 * errors go to handleError, which either ends it with a result or lets the loop go on.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo

/**
 * One instance runs one query; logTag and queryType label log lines and are passed to handleError.
 */
internal class PurchaseQueryContinuation(
    private val billing: BillingPurchaseHandler,
    private val logTag: String,
    private val queryType: String
) {
    /**
     * Queries for purchases across all product types and verifies them.
     */
    suspend fun query(): PurchaseResult {
        BillingLogger.log(billing.logger(), "GoogleBilling", logTag, null)
        val verifiedPurchases = mutableListOf<VerifiedPurchase>()

        // Types are handled one after another, so an error result returned for a later type
        // discards purchases already verified for earlier types.
        for (productType in ProductType.entries) {
            val (queryResult, purchases) = billing.billingApi().queryPurchases(productType)
            val queryError = when (queryResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> null

                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val error = UserCanceledError
                    BillingLogger.log(billing.logger(), "GoogleBilling", logTag, "error=$error operation=$queryType")
                    return PurchaseResult(error)
                }

                BillingClient.BillingResponseCode.NETWORK_ERROR -> NetworkError
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> ServiceUnavailableError
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> ServiceUnavailableError
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> AlreadyOwnedError
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> ItemNotOwnedError
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> ServiceDisconnectedError

                else -> BillingErrors.from(queryResult, "$logTag, ${productType.type}, query purchases")
            }
            // A null from handleError lets this type go on with whatever purchase list the query
            // returned.
            if (queryError != null) {
                val result = billing.handleError(queryError, logTag, queryType)
                if (result != null) {
                    return result
                }
            }

            val purchasesToConfirm = purchases.filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged
            }.filter {
                // Purchases whose token is already in storage are skipped, so they are not saved
                // or verified again here.
                billing.purchaseStorage().findPurchase(it.purchaseToken) == null
            }

            // One purchase can hold several products: purchases with ["a","b"] and ["c"] give ids
            // a, b, c. An empty list skips the details query and the storage read for this type.
            val productIds = purchasesToConfirm.map { it.products }.flatten()
            if (productIds.isEmpty()) {
                continue
            }

            val (queryDetailsResult, productDetails) = billing.billingApi().queryProductDetails(productIds, productType)
            val detailsError = when (queryDetailsResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> null

                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    val error = UserCanceledError
                    BillingLogger.log(billing.logger(), "GoogleBilling", logTag, "error=$error operation=$queryType")
                    return PurchaseResult(error)
                }

                BillingClient.BillingResponseCode.NETWORK_ERROR -> NetworkError
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> ServiceUnavailableError
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> ServiceUnavailableError
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> AlreadyOwnedError
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> ItemNotOwnedError
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> ServiceDisconnectedError

                else -> BillingErrors.from(queryDetailsResult, "$logTag, ${productType.type}, query products")
            }
            // When handleError returns null, productDetails is still used below; a null list makes
            // matchPurchaseWithDetails return null for every id.
            if (detailsError != null) {
                val result = billing.handleError(detailsError, logTag, queryType)
                if (result != null) {
                    return result
                }
            }

            val productInfos = billing.purchaseStorage().getProductInfos(productIds)

            // Each id is paired with the first filtered purchase containing it, and ids without
            // matching details are dropped.
            val matches = productIds.asSequence().mapNotNull { productId: String ->
                matchPurchaseWithDetails(purchasesToConfirm, productInfos, productDetails, productType, productId)
            }
            for ((productInfo, purchase) in matches) {
                // The purchase is saved before verification, so it stays stored even when
                // verification then rejects it.
                billing.savePurchase(productInfo, purchase)
                val operationResult = billing.verifyPurchase(purchase, productInfo)
                // strict mode accepts only a passed verification, otherwise anything but an explicit failure
                val strictVerification = billing.components.config.runtime.strict_verification_enabled.orFalse()
                // A result that is neither VerificationPassed nor VerificationFailed is accepted
                // only when strict mode is off.
                val accepted = if (strictVerification) {
                    operationResult is VerificationPassed
                } else {
                    operationResult != VerificationFailed
                }
                if (accepted) {
                    // The last argument records whether verification actually passed, so purchases
                    // accepted without passing are marked false.
                    verifiedPurchases += VerifiedPurchase(
                        productInfo,
                        PurchaseData(productInfo.id, purchase.orderId, purchase.originalJson, purchase.signature), operationResult is VerificationPassed
                    )
                }
            }
        }

        // Holds accepted purchases of all types in loop order, and is empty when nothing was
        // pending.
        return PurchaseResult(verifiedPurchases)
    }

    companion object {
        /**
         * Returns null when no purchase contains the id or no details entry has it; a missing
         * stored config only passes a null config to ProductMapper.
         */
        fun matchPurchaseWithDetails(
            purchases: List<Purchase>,
            productInfos: List<DbProductInfo>,
            productDetails: List<ProductDetails>?,
            productType: ProductType,
            productId: String
        ): Pair<ProductInfo, Purchase>? {
            val purchase = purchases.firstOrNull { it.products.contains(productId) } ?: return null
            val productInfoRequest = productInfos.firstOrNull { it.productId == productId }?.productConfig
            val productInfo = productDetails?.firstOrNull { it.productId == productId }?.let {
                ProductMapper.toProductInfo(it, productInfoRequest, productType)
            } ?: return null
            return productInfo to purchase
        }
    }
}
