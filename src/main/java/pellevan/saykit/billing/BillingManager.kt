/*
 * Wraps a billing configuration and offers suspend operations to query, restore, buy and confirm
 * products, each returning a result object and logging it. connect must run first. It records
 * whether billing is connected and, if it is, subscribes the store and product storage to purchase
 * updates, pending signals, account changes and reconfirmation events in the configured scopes.
 * Most operations return an OK result with no data while disconnected. The query, restore and
 * confirm calls share one mutex, while fetchProducts and purchase do not, and both the work and
 * the logging run on dispatchers.context.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Every component property forwards to delegate on each read, so it reflects the delegate's
 * current value rather than one captured at construction.
 */
internal class BillingManager(private val delegate: BillingConfig) : BillingService, BillingComponents {
    override val config: AppConfig get() = delegate.config
    override val store: BillingStore get() = delegate.store
    override val api: PurchaseApi get() = delegate.api
    override val errorReporter: PurchaseStorage get() = delegate.errorReporter
    override val productStorage: ProductStorage get() = delegate.productStorage
    override val logger: Logger get() = delegate.logger
    override val prefs: Prefs get() = delegate.prefs
    override val scope: CoroutineScope get() = delegate.scope
    override val dispatchers: CoroutineContextProvider get() = delegate.dispatchers

    /**
     * Set only by connect; while false, the gated operations skip the store entirely.
     */
    var connected: Boolean = false

    var ready: Boolean = false
    /**
     * Called by the store's pending lambda and on each reconfirmation event; both lambdas read
     * this property when they fire, so assigning a new function after connect still takes effect.
     */
    var cleanup: () -> Unit = ::doNothing

    /**
     * A false argument only records the flag. Each call with true launches a fresh set of
     * collectors alongside any already running.
     */
    fun connect(connected: Boolean, restoreOnConnect: Boolean) {
        this.connected = connected
        if (!connected) return
        (store as BillingBase).restoreOnConnect = restoreOnConnect
        with(store as BillingPurchaseHandler) {
            pendingLambda = { cleanup() }
            components.billingApi.purchaseUpdates.onEach {
                handleProductUpdates(it)
            }.launchIn(components.scope)

            // Only true emissions of the pending flow reach handlePending; false ones are dropped.
            components.appLifecycle.pendingFlow.filter { it }.onEach {
                handlePending()
            }.launchIn(components.scope)
        }
        (productStorage as ReconfirmationHelper).reconfirmFlow.onEach {
            cleanup()
        }.launchIn(scope)
        with(productStorage as ReconfirmationHelper) {
            BillingLogger.log(components.logger, "BillingReconfirmationHelper", "init", null)
            // Only account changes after the first known value trigger a reconfirmation
            components.accountStore.accountFlow.filterNotNull().drop(1).map { Unit }.onEach {
                reconfirmPurchases()
            }.launchIn(components.scope)

            // The same pending signal also drives handlePending above, but in a separate
            // collector, so the order of the two reactions is not fixed.
            components.appLifecycle.pendingFlow.filter { it }.onEach {
                reconfirmPurchases()
            }.launchIn(components.scope)
        }
    }

    /**
     * Held across both the query and its logging, so two guarded calls (say getConfirmedProducts
     * and restorePurchases) run one after the other, never interleaved.
     */
    private val purchaseMutex = Mutex()

    suspend fun getNonConfirmedProducts(): ProductsResult {
        return if (connected) {
            purchaseMutex.withLock {
                withContext(dispatchers.context) {
                    queryNonConfirmedProducts()
                }.also {
                    withContext(dispatchers.context) {
                        logResult("getNonConfirmedProducts", it)
                    }
                }
            }
        } else ProductsResult(null, ResultState.OK)
    }

    /**
     * Not guarded by purchaseMutex, so it can run concurrently with queries, restores and
     * confirmations.
     */
    suspend fun fetchProducts(products: List<PurchaseRequest>): PurchaseResult {
        return if (connected) withContext(dispatchers.context) {
            fetchProductsFromStore(products)
        }.also {
            withContext(dispatchers.context) {
                logResult("fetchProducts", it)
            }
        } else PurchaseResult(ResultState.OK)
    }

    suspend fun restorePurchases(): ProductsResult =
        if (connected) {
            purchaseMutex.withLock {
                withContext(dispatchers.context) {
                    queryRestoredPurchases()
                }.also {
                    withContext(dispatchers.context) {
                        logResult("restorePurchases", it)
                    }
                }
            }
        } else ProductsResult(null, ResultState.OK)

    /**
     * No connected check here; makePurchase itself returns an OK result with no data when
     * disconnected.
     */
    suspend fun purchase(
        product: PurchaseRequest,
        option: PurchaseOptions,
        accountIds: AccountIds
    ): PurchaseResult {
        return withContext(dispatchers.context) {
            makePurchase(product, option, accountIds)
        }.also {
            withContext(dispatchers.context) {
                logResult("purchase", it)
            }
        }
    }

    suspend fun getConfirmedProducts(): ProductsResult {
        return if (connected) {
            purchaseMutex.withLock {
                withContext(dispatchers.context) {
                    queryConfirmedProducts()
                }.also {
                    withContext(dispatchers.context) {
                        logResult("getConfirmedProducts", it)
                    }
                }
            }
        } else ProductsResult(null, ResultState.OK)
    }

    suspend fun makePurchase(
        product: PurchaseRequest,
        option: PurchaseOptions,
        accountIds: AccountIds
    ): PurchaseResult {
        if (!connected) return PurchaseResult(ResultState.OK)
        val reportName = "purchase"
        val methodName = "makePurchase"
        var verification: PurchaseResult? = null
        // When the api is unavailable, verification stays null and the purchase falls through to
        // the store.
        if (api.isAvailable()) {
            // A missing token is passed on as an empty string rather than stopping the purchase.
            val token = api.getPurchaseToken() ?: ""
            val productsResult = (store as BillingPurchaseHandler).fetchProducts(listOf(product))
            val products = productsResult.result
            // The store result is either a BillingError, returned unchanged, or a list searched
            // for the requested product id.
            if (products is BillingError) {
                return PurchaseResult(products)
            }
            val details = (products as Iterable<*>).firstOrNull {
                (it as ProductInfo).id == product.productId
            } as ProductInfo?
            if (details == null) {
                val error = ProductLookupError("Failed to find product")
                BillingLogger.log(logger, "BillingManager", methodName, "Failed to find product " + product.productId)
                errorReporter.reportError(error, reportName)
                return PurchaseResult(error)
            }
            verification = api.purchase(details, token, option, accountIds)
        }
        // Without a usable pre-check result the purchase goes through the store
        val purchaseResult = if (verification == null ||
            verification.status() is FallbackError ||
            verification.status() is ResultState
        ) {
            (store as BillingPurchaseHandler).purchase(product, option, accountIds)
        } else verification
        // The cancellation is reported, but the canceled result is still returned below as an
        // error.
        if (purchaseResult.status() is UserCanceledError) {
            errorReporter.cancelPurchase(product.productId)
        }
        val mapper: (VerifiedPurchase) -> PurchaseInfo = { toPurchaseInfo(product, it) }
        val libraryResult = purchaseResult.result
        // Anything other than a BillingError is treated as a VerifiedPurchase and converted with
        // the requesting product's kind.
        if (libraryResult !is BillingError) {
            return PurchaseResult(mapper(libraryResult as VerifiedPurchase))
        }
        return PurchaseResult(libraryResult)
    }

    /**
     * The kind comes from the request, while the id, price and transaction fields come from the
     * verified purchase, so the id is the one the store reports.
     */
    fun toPurchaseInfo(product: PurchaseRequest, purchase: VerifiedPurchase): PurchaseInfo {
        val id = purchase.product.id
        val productType = product.kind
        val currencyCode = purchase.product.price.currencyCode
        val amount = purchase.product.price.amount
        val transaction = purchase.transaction
        val orderId = transaction.orderId
        val token = transaction.token
        val signature = transaction.signature
        return PurchaseInfo(id, productType, currencyCode, amount, orderId, token, signature)
    }

    /**
     * Runs under purchaseMutex, so a confirmation never overlaps a query or restore; when
     * disconnected it returns OK without contacting the store.
     */
    suspend fun confirmPurchase(
        accountId: String,
        kind: ProductKind,
        orderId: String,
        orderPriceCurrencyCode: String
    ): PurchaseResult =
        if (connected) {
            purchaseMutex.withLock {
                withContext(dispatchers.context) {
                    confirmInStore(
                        accountId = accountId,
                        orderId = orderId,
                        kind = kind,
                        orderPriceCurrencyCode = orderPriceCurrencyCode
                    )
                }.also {
                    withContext(dispatchers.context) {
                        logResult("confirmPurchase", it)
                    }
                }
            }
        } else PurchaseResult(ResultState.OK)

    private fun doNothing() = Unit
}
