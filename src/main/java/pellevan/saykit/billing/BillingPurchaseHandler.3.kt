package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.sync.Mutex
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class BillingPurchaseHandler : BillingBase() {

    var pendingLambda: suspend () -> Unit = {}
    val mutex = Mutex()

    // Queries the owned purchases of every product type, acknowledges the ones not yet
    // acknowledged and, when product checks are on, drops purchases that fail verification.
    suspend fun trySyncPurchases(userId: String?, commerceApiKey: String?): OperationResult {
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptionPurchases: List<Purchase> = emptyList()

        for (type in BillingProductType.entries) {
            val (purchasesResult, purchases) = billingConnection.queryPurchases(type)
            val purchasesError = when (purchasesResult.responseCode) {
                BillingResponseCode.USER_CANCELED -> {
                    LogWriter.write(
                        logger,
                        "GoogleBilling",
                        userId,
                        "error=$UserCanceledError operation=$commerceApiKey",
                    )
                    OperationResult(UserCanceledError)
                }
                BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, userId, commerceApiKey)
                BillingResponseCode.BILLING_UNAVAILABLE -> handleError(UnavailableError, userId, commerceApiKey)
                BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(UnavailableError, userId, commerceApiKey)
                BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(ItemAlreadyOwnedError, userId, commerceApiKey)
                BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwnedError, userId, commerceApiKey)
                BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnectedError, userId, commerceApiKey)
                // OK yields no error, so processing goes on with the returned purchases.
                BillingResponseCode.OK -> null
                else -> handleError(
                    BillingErrorFactory.create(purchasesResult, "$userId, ${type.typeName}, query purchases"),
                    userId,
                    commerceApiKey,
                )
            }
            // Any failed query returns at once, so purchases already collected for earlier types
            // are discarded and no partial result is reported.
            if (purchasesError != null) {
                return purchasesError
            }

            val acknowledged = purchases
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { it.isAcknowledged || purchaseAcknowledger.acknowledge(it.purchaseToken) != null }

            val productQueries = acknowledged.asSequence()
                .map { productIdsOf(it) }
                .flatten()
                .map { toProductQuery(it) }
                .toList()

            var ownedPurchases: List<Purchase> = acknowledged
            // Skipped when no purchase has product ids, so an empty product query is never sent.
            if (isProductCheckEnabled && productQueries.isNotEmpty()) {
                val (detailsResult, detailsList) = billingConnection.queryProductDetails(productQueries, type)
                val detailsError = when (detailsResult.responseCode) {
                    BillingResponseCode.USER_CANCELED -> {
                        LogWriter.write(
                            logger,
                            "GoogleBilling",
                            userId,
                            "error=$UserCanceledError operation=$commerceApiKey",
                        )
                        OperationResult(UserCanceledError)
                    }
                    BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, userId, commerceApiKey)
                    BillingResponseCode.BILLING_UNAVAILABLE -> handleError(UnavailableError, userId, commerceApiKey)
                    BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(UnavailableError, userId, commerceApiKey)
                    BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(ItemAlreadyOwnedError, userId, commerceApiKey)
                    BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwnedError, userId, commerceApiKey)
                    BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnectedError, userId, commerceApiKey)
                    BillingResponseCode.OK -> null
                    else -> handleError(
                        BillingErrorFactory.create(detailsResult, "$userId, ${type.typeName}, query products"),
                        userId,
                        commerceApiKey,
                    )
                }
                if (detailsError != null) {
                    return detailsError
                }

                val products = detailsList?.mapNotNull { ProductMapper.toProduct(it, null, type) }
                // Only an explicit VerificationFailed removes a purchase. Product ids with no
                // matching details are skipped, and all() is true on an empty list, so a purchase
                // is kept when details are null or missing.
                ownedPurchases = acknowledged.filter { purchase ->
                    purchase.products
                        .mapNotNull { productId -> products?.firstOrNull { it.id == productId } }
                        .all { verifyPurchase(purchase, it) != VerificationFailed }
                }
            }

            // Any type other than Subscription writes inAppPurchases, so a later such type would
            // replace the list of an earlier one.
            if (type == BillingProductType.Subscription) {
                subscriptionPurchases = ownedPurchases
            } else {
                inAppPurchases = ownedPurchases
            }
        }

        val productIds = inAppPurchases.map { it.products }.flatten()
        // Yields one entry per product id, so a purchase with two products gives two entries that
        // share its token and time. A purchaseTime of 1500 becomes a 1.5-second duration since the
        // epoch.
        val subscriptions = subscriptionPurchases.map { purchase ->
            purchase.products.map {
                SubscriptionPurchase(
                    it,
                    purchase.purchaseTime.toDuration(DurationUnit.MILLISECONDS),
                    purchase.purchaseToken,
                )
            }
        }.flatten()
        return OperationResult(OwnedPurchases(productIds, subscriptions))
    }
}
