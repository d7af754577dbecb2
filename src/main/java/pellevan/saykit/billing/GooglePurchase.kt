/*
 * Runs one Play store purchase from start to finish. It fetches and maps the product details,
 * saves the product and an open request, launches the billing flow, and picks out the purchase of
 * the requested product. It then checks that purchase's state before saving it, marking it
 * completed and verifying it. Each billing response code maps to a specific error through
 * handler.handleError, except user cancellation, which is only logged and returned. The request
 * row is keyed by product id and a createdAt captured once, and is later closed with the token or
 * kept open.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

internal suspend fun googlePurchase(
    handler: BillingPurchaseHandler, request: PurchaseRequest, options: PurchaseOptions, accountIds: AccountIds
): PurchaseResult {
    BillingLogger.log(handler.logger(), "GoogleBilling", "purchase", "request: id=${request.productId} subscriptionOfferToken=${options.offerToken}")

    handler.prepare()

    val (billingResult, productDetailsList) = handler.billingApi()
        .queryProductDetails(listOf(request.productId), ProductTypes.toGoogle(request.kind))

    // A user cancellation skips handleError, so it is logged here but not passed to handleError.
    when (billingResult.responseCode) {
        BillingResponseCode.USER_CANCELED -> {
            BillingLogger.log(handler.logger(), "GoogleBilling", "purchase", "error=$UserCanceledError operation=purchase")
            return PurchaseResult(UserCanceledError)
        }
        BillingResponseCode.NETWORK_ERROR ->       return handler.handleError(NetworkError, "purchase", "purchase")
        BillingResponseCode.BILLING_UNAVAILABLE -> return handler.handleError(ServiceUnavailableError, "purchase", "purchase")
        BillingResponseCode.SERVICE_UNAVAILABLE -> return handler.handleError(ServiceUnavailableError, "purchase", "purchase")
        BillingResponseCode.ITEM_ALREADY_OWNED ->  return handler.handleError(AlreadyOwnedError, "purchase", "purchase")
        BillingResponseCode.ITEM_NOT_OWNED ->      return handler.handleError(ItemNotOwnedError, "purchase", "purchase")
        BillingResponseCode.SERVICE_DISCONNECTED -> return handler.handleError(ServiceDisconnectedError, "purchase", "purchase")
        BillingResponseCode.OK -> {}
        else -> return handler.handleError(BillingErrors.from(billingResult, "purchase, ${request.productId}, query product"), "purchase", "purchase")
    }

    // Both the product id and the library's product type string must match; a null list or no
    // match gives "Failed to get product".
    val googleProductDetails = productDetailsList?.firstOrNull {
        it.productId == request.productId && it.productType == when (ProductTypes.toGoogle(request.kind)) {
            ProductType.Inapp -> BillingClient.ProductType.INAPP
            ProductType.Subscription -> BillingClient.ProductType.SUBS
        }
    } ?: return handler.handleError(BillingError("Failed to get product"), "purchase", "purchase")

    // If mapping fails, nothing is saved and no request is created.
    val product = ProductMapper.toProductInfo(googleProductDetails, request.kind, ProductTypes.toGoogle(request.kind))
        ?: return handler.handleError(BillingError("Failed to map product"), "purchase", "purchase")

    // Saved before the flow, so the product's kind is stored even when the purchase later fails.
    handler.purchaseStorage().saveProducts(listOf(product))

    var googleSubscriptionOfferToken: String? = null

    // Only subscriptions need an offer token; for in-app products it stays null.
    if (ProductTypes.toGoogle(request.kind) == ProductType.Subscription) {
        val subscriptionProduct = product as? SubscriptionProduct

        // A non-empty explicit token wins, otherwise the product's first offer is used; for
        // example, an offerToken of "" on a SubscriptionProduct falls through to firstOffer().
        googleSubscriptionOfferToken = when {
            !options.offerToken.isNullOrEmpty() -> options.offerToken
            subscriptionProduct != null -> subscriptionProduct.firstOffer()?.token
            else -> null
        }

        // Reached when no offer exists, or when the mapped product is not a SubscriptionProduct
        // and no explicit token was given.
        if (googleSubscriptionOfferToken == null) {
            return handler.handleError(BillingError("Failed to find an offer with token=${options.offerToken}"), "purchase", "purchase")
        }
    }

    // Captured once, so saveRequest, confirmPurchase and retryConfirmation all address the same
    // request row.
    val purchaseCreatedAt = handler.timer.currentDuration

    handler.purchaseStorage().saveRequest(
        DbPurchaseRequest(
            product.id, purchaseCreatedAt, StoreType.Google, request.kind, null, accountIds.placement, accountIds.source, accountIds.requestId
        )
    )

    // Only the first returned purchase containing the requested product is kept; any other
    // purchases in the result are ignored.
    val googleBillingFlowResult = handler.billingApi()
        .launchFlow(googleProductDetails, googleSubscriptionOfferToken, options.activity)
        .let { launchBillingFlowResult ->
            Pair(
                launchBillingFlowResult.billingResult,
                launchBillingFlowResult.purchases?.firstOrNull {
                    it.products.contains(request.productId)
                }
            )
        }

    val (launchBillingFlowResult, rawPurchase) = googleBillingFlowResult

    var purchase = rawPurchase

    // A canceled flow may still have completed a purchase that is not yet acknowledged or stored
    if (purchase == null && launchBillingFlowResult.responseCode == BillingResponseCode.USER_CANCELED) {
        // Only unacknowledged purchases of the requested product that have no validation row are
        // taken, so a purchase already handled is never processed twice.
        purchase = handler.billingApi()
            .queryPurchases(ProductTypes.toGoogle(request.kind))
            .purchasesList
            .firstOrNull { queryPurchase ->
                if (!queryPurchase.isAcknowledged && queryPurchase.products.contains(product.id)) {
                    val storage = handler.purchaseStorage()
                    val purchaseToken = queryPurchase.purchaseToken
                    // The storage lookup runs on the handler's dispatcher context because
                    // PurchaseStorage calls block.
                    withContext(handler.dispatchers.context) {
                        storage.findPurchase(purchaseToken)
                    } == null
                } else {
                    false
                }
            }

        if (purchase != null) {
            BillingLogger.log(handler.logger(), "GoogleBilling", "purchase", "Interrupted purchase has been recovered")
        }
    }

    if (purchase != null) {
        handler.purchaseStorage().confirmPurchase(
            request.productId, purchaseCreatedAt, purchase.purchaseToken
        )
    } else {
        // When the item is already owned the request is left as it is; every other outcome without
        // a purchase keeps it open for later attribution.
        if (launchBillingFlowResult.responseCode != BillingResponseCode.ITEM_ALREADY_OWNED) {
            handler.purchaseStorage().retryConfirmation(
                request.productId, purchaseCreatedAt
            )
        }

        // Uses the same code-to-error mapping as the product-details query above.
        when (launchBillingFlowResult.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                BillingLogger.log(handler.logger(), "GoogleBilling", "purchase", "error=$UserCanceledError operation=purchase")
                return PurchaseResult(UserCanceledError)
            }
            BillingResponseCode.NETWORK_ERROR ->       return handler.handleError(NetworkError, "purchase", "purchase")
            BillingResponseCode.BILLING_UNAVAILABLE -> return handler.handleError(ServiceUnavailableError, "purchase", "purchase")
            BillingResponseCode.SERVICE_UNAVAILABLE -> return handler.handleError(ServiceUnavailableError, "purchase", "purchase")
            BillingResponseCode.ITEM_ALREADY_OWNED ->  return handler.handleError(AlreadyOwnedError, "purchase", "purchase")
            BillingResponseCode.ITEM_NOT_OWNED ->      return handler.handleError(ItemNotOwnedError, "purchase", "purchase")
            BillingResponseCode.SERVICE_DISCONNECTED -> return handler.handleError(ServiceDisconnectedError, "purchase", "purchase")
            BillingResponseCode.OK -> {}
            else -> return handler.handleError(BillingErrors.from(launchBillingFlowResult, "purchase, ${request.productId}, billing flow result"), "purchase", "purchase")
        }

        // The flow reported OK but returned no purchase for the requested product.
        return handler.handleError(BillingError("Failed to get purchase"), "purchase", "purchase")
    }

    // A pending or unknown purchase returns before anything is saved or completed, so it can still
    // be handled later.
    when (purchase.purchaseState) {
        Purchase.PurchaseState.PURCHASED -> {}
        Purchase.PurchaseState.PENDING -> return handler.handleError(PendingState, "purchase", "purchase")
        Purchase.PurchaseState.UNSPECIFIED_STATE -> return handler.handleError(BillingError("Purchase state is unspecified"), "purchase", "purchase")
        else -> return handler.handleError(BillingError("Purchase state is unknown"), "purchase", "purchase")
    }

    handler.savePurchase(product, purchase, accountIds.placement, accountIds.source, accountIds.requestId)

    val completionStorage = handler.purchaseStorage()
    val purchaseToken = purchase.purchaseToken
    // The token is marked completed before verification, so even a purchase that fails
    // verification has a validation row and is not recovered again by the cancellation path.
    withContext(handler.dispatchers.context) {
        completionStorage.markCompleted(purchaseToken)
    }

    // An unavailable check fails only under strict verification and otherwise gives an unverified
    // purchase; a failed check gives InvalidPurchaseError; a pass gives true and a null result
    // gives false for the verified flag.
    return when (val verification = handler.verifyPurchase(purchase, product)) {
        is VerificationUnavailable -> {
            if (isTrue(ConfigHolder.config.runtime.strict_verification_enabled)) {
                PurchaseResult(VerificationError)
            } else {
                PurchaseResult(
                    VerifiedPurchase(
                        product,
                        PurchaseData(
                            product.id, purchase.orderId, purchase.originalJson, purchase.signature
                        ),
                        false
                    )
                )
            }
        }
        is VerificationFailed -> PurchaseResult(InvalidPurchaseError)
        is VerificationPassed, null -> PurchaseResult(
            VerifiedPurchase(
                product,
                PurchaseData(
                    product.id, purchase.orderId, purchase.originalJson, purchase.signature
                ),
                verification != null
            )
        )
    }
}
