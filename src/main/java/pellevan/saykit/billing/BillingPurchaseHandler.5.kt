package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.sync.Mutex

/**
 * Confirms a completed purchase by consuming or acknowledging it through GoogleBillingApi. Billing
 * failures come back as a PurchaseResult error rather than an exception.
 */
class BillingPurchaseHandler(
    controller: BillingPurchaseHandlerController,
) : BillingComponent(controller) {

    var callback: suspend () -> Unit = {}

    val mutex = Mutex()

    // Queries the owned purchases, checks the matching one, then consumes or acknowledges it
    // and maps each billing response code to a result.
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun acceptPurchase(
        productId: String,
        request: PurchaseRequest2,
    ): PurchaseResult {
        // Log entries carry this label rather than the function name.
        val method = "confirmPurchaseInternal"
        val operation = "accept"

        // productId carries a purchase token: it is matched against purchaseToken and passed to
        // consume or acknowledge.
        controller.logger().log("GoogleBilling", method, "transactionId=$productId type=${request.type}")

        // Query purchases list
        val (queryResult, purchases) =
            (controller.billingApi2() as GoogleBillingApi).queryPurchases(request.toProductType())
        // Only OK lets the call continue. Any other code ends it with the mapped error.
        val queryError = when (queryResult.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                controller.logger().log("GoogleBilling", method, "error=$error operation=$operation")
                PurchaseResult(error)
            }

            BillingResponseCode.NETWORK_ERROR -> handlePurchaseResult(NetworkError, method, operation)
            BillingResponseCode.BILLING_UNAVAILABLE -> handlePurchaseResult(ServiceUnavailableError, method, operation)
            BillingResponseCode.SERVICE_UNAVAILABLE -> handlePurchaseResult(ServiceUnavailableError, method, operation)
            BillingResponseCode.ITEM_ALREADY_OWNED -> handlePurchaseResult(AlreadyOwnedError, method, operation)
            BillingResponseCode.ITEM_NOT_OWNED -> handlePurchaseResult(ItemNotOwnedError, method, operation)
            BillingResponseCode.SERVICE_DISCONNECTED -> handlePurchaseResult(ServiceDisconnectedError, method, operation)
            BillingResponseCode.OK -> null
            else -> handlePurchaseResult(
                createBillingError(queryResult, "$method, $productId, query purchases"),
                method,
                operation,
            )
        }
        if (queryError != null) {
            return queryError
        }

        // Check if the purchase exists
        val purchase = purchases.find { it.purchaseToken == productId }
        // Not found
        if (purchase == null) {
            // The token is absent from the owned purchases for this product type.
            return handlePurchaseResult(
                ItemNotOwnedError,
                method,
                operation,
            )
        } else {
            // Invalid state
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                // A purchase that exists but is not PURCHASED is also reported as not owned, so
                // callers get the same error as for a missing token.
                return handlePurchaseResult(
                    ItemNotOwnedError,
                    method,
                    operation,
                )
            }
        }

        // Confirm purchase: the first type is consumed, the others are acknowledged
        val result = when (request.ordinal) {
            // The branch is chosen by request.ordinal, so reordering the PurchaseRequest2 cases
            // swaps consume and acknowledge.
            0 -> {
                (controller.billingApi2() as GoogleBillingApi).consumePurchase(productId)
            }

            1, 2 -> {
                // An already acknowledged purchase returns AlreadyOwnedError without calling
                // acknowledge again.
                if (purchase.isAcknowledged) {
                    controller.logger().log("GoogleBilling", method, "The product has already been acknowledged ($productId)")
                    return handlePurchaseResult(
                        AlreadyOwnedError,
                        method,
                        operation,
                    )
                } else {
                    (controller.billingApi2() as GoogleBillingApi).acknowledgePurchase(productId)
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }

        // This uses the same mapping as the query step. OK falls through to the success result.
        val acceptError = when (result.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                controller.logger().log("GoogleBilling", method, "error=$error operation=$operation")
                PurchaseResult(error)
            }

            BillingResponseCode.NETWORK_ERROR -> handlePurchaseResult(NetworkError, method, operation)
            BillingResponseCode.BILLING_UNAVAILABLE -> handlePurchaseResult(ServiceUnavailableError, method, operation)
            BillingResponseCode.SERVICE_UNAVAILABLE -> handlePurchaseResult(ServiceUnavailableError, method, operation)
            BillingResponseCode.ITEM_ALREADY_OWNED -> handlePurchaseResult(AlreadyOwnedError, method, operation)
            BillingResponseCode.ITEM_NOT_OWNED -> handlePurchaseResult(ItemNotOwnedError, method, operation)
            BillingResponseCode.SERVICE_DISCONNECTED -> handlePurchaseResult(ServiceDisconnectedError, method, operation)
            BillingResponseCode.OK -> null
            else -> handlePurchaseResult(
                createBillingError(result, "$method, $productId, accept purchase"),
                method,
                operation,
            )
        }
        if (acceptError != null) {
            return acceptError
        }

        // Return result
        return PurchaseResult(true)
    }
}
