/*
 * Looks up store details for a list of purchase requests. The requested ids are grouped by the
 * store product type each request's kind converts to, and one query is sent per type that has ids.
 * Any non-OK response code ends the whole lookup with an error, so details already gathered for
 * earlier types are dropped and nothing is stored. Returned details are matched back to their
 * request, converted, then persisted as ids and as products before being returned.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.ProductDetailsResult
import kotlinx.coroutines.withContext

internal class ProductDetailsQuery(
    private val handler: BillingPurchaseHandler,
    private val logTag: String,
    private val productSpecs: List<PurchaseRequest>,
    private val operationName: String,
) {
    suspend fun run(): PurchaseResult {
        BillingLogger.log(
            handler.logger(),
            "GoogleBilling",
            logTag,
            "products count=${productSpecs.size}",
        )

        // An empty request list goes through the handler's error path instead of yielding an empty
        // product list, so storage is left untouched.
        if (productSpecs.isEmpty()) {
            return handler.handleError(BillingError("Empty product ids"), logTag, operationName)
        }

        val productInfos = mutableListOf<ProductInfo>()

        // Each product type is queried in its own request
        for (productType in ProductType.entries) {
            val ids = productSpecs
                .filter { spec -> matchesType(productType, spec) }
                .map { spec -> productIdOf(spec) }
            // Types with no requested ids are skipped, so no store request is made for them.
            if (ids.isEmpty()) continue

            val query: ProductDetailsResult =
                handler.billingApi().queryProductDetails(ids, productType)
            val billingResult = query.component1()
            val queriedDetails = query.component2()

            when (billingResult.responseCode) {
                BillingResponseCode.OK -> {
                }
                // Cancellation is logged and wrapped directly, without passing through handleError
                // like the other failures.
                BillingResponseCode.USER_CANCELED -> {
                    BillingLogger.log(
                        handler.logger(),
                        "GoogleBilling",
                        logTag,
                        "error=${UserCanceledError} operation=$operationName",
                    )
                    return PurchaseResult(UserCanceledError)
                }
                BillingResponseCode.NETWORK_ERROR -> {
                    return handler.handleError(NetworkError, logTag, operationName)
                }
                BillingResponseCode.SERVICE_UNAVAILABLE, BillingResponseCode.BILLING_UNAVAILABLE -> {
                    return handler.handleError(ServiceUnavailableError, logTag, operationName)
                }
                BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    return handler.handleError(AlreadyOwnedError, logTag, operationName)
                }
                BillingResponseCode.ITEM_NOT_OWNED -> {
                    return handler.handleError(ItemNotOwnedError, logTag, operationName)
                }
                BillingResponseCode.SERVICE_DISCONNECTED -> {
                    return handler.handleError(ServiceDisconnectedError, logTag, operationName)
                }
                else -> {
                    // Codes not handled above are mapped by BillingErrors, with a context string
                    // built from the tag, the store type and the step.
                    val mappedError = BillingErrors.from(
                        billingResult,
                        "$logTag, ${productType.type}, query products",
                    )
                    return handler.handleError(mappedError, logTag, operationName)
                }
            }

            if (queriedDetails != null) {
                val mapped = mutableListOf<ProductInfo>()
                for (detail in queriedDetails) {
                    // Details whose id matches no request are skipped. If ids are duplicated, the
                    // first matching request supplies the kind.
                    val request = productSpecs.firstOrNull { spec -> spec.productId == detail.productId } ?: continue
                    val kind = request.kind
                    // A null from the mapper means the detail could not be converted, and it is
                    // left out of the result without an error.
                    when (val mappedInfo = ProductMapper.toProductInfo(detail, kind, ProductTypes.toGoogle(kind))) {
                        null -> {
                        }
                        else -> mapped += mappedInfo
                    }
                }
                productInfos += mapped
            }
        }

        val storage = handler.purchaseStorage()
        val ids = productInfos.map { info -> info.id }
        // Each withContext suspends until its block finishes, so the ids are stored before the
        // products are saved.
        withContext(handler.dispatchers.context) {
            storage.storeProductIds(ids)
        }
        withContext(handler.dispatchers.default) {
            storage.saveProducts(productInfos)
        }
        // Products appear in the order of ProductType.entries, and within each type in the order
        // the store returned them.
        return PurchaseResult(productInfos)
    }

    private fun productIdOf(request: PurchaseRequest): String {
        return request.productId
    }

    private fun matchesType(productType: ProductType, request: PurchaseRequest): Boolean {
        // The same conversion is used when mapping details, so grouping and conversion agree on
        // each request's type.
        return ProductTypes.toGoogle(request.kind) == productType
    }
}
