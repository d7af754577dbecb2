/*
 * Wraps the billing API for purchase flows: querying, restoring, fetching products, confirming and
 * retrying failed confirmations, each reported as a PurchaseResult or RetryOutcome. The query,
 * restore, fetch, confirm and runExclusive entry points take the shared mutex and switch
 * dispatcher before calling into actions or the billing API, so they run one at a time; purchase,
 * acceptPurchase, trySyncPurchases and retryFailedConfirmations take no lock themselves. Billing
 * response codes go through one repeated table that maps them to error types, and thrown failures
 * other than cancellation are logged and passed to handleError as a BillingError. After a restore,
 * and when the store pushes a completed purchase, the pending lambda runs under the lock, while a
 * passed verification leads to a one-time analytics event recorded in purchase storage.
 */
package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest

// Runs billing queries one at a time under a shared lock.
internal class BillingPurchaseHandler(
    config: BillingConfig
) : BillingBase(config) {

    /**
     * Work run by runLockedTask, both after each restorePurchases and whenever
     * handleProductUpdates sees a purchased item. The default does nothing; the value is read when
     * the task runs, so the latest assignment wins.
     */
    var pendingLambda: suspend () -> Unit = {}

    /**
     * Lock shared by runLockedTask, executeWithLock, fetchProducts, fetchConfirmedPurchases,
     * confirmPurchase and runExclusive. A coroutine Mutex is not reentrant, so code already
     * running inside one of these must not call another of them on the same handler, or it would
     * suspend forever waiting on itself.
     */
    val mutex = Mutex()

    /**
     * Runs pendingLambda under the lock on dispatchers.context. Cancellation still propagates; any
     * other throwable is dropped, so a failing lambda never reaches the caller or the coroutine
     * launched by restorePurchases.
     */
    suspend fun runLockedTask() {
        mutex.withLock {
            try {
                withContext(dispatchers.context) {
                    pendingLambda()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Failures of the task are ignored.
            }
        }
    }

    /**
     * Shared wrapper for queryNonConfirmedPurchases and restorePurchases: runs block under the
     * lock on dispatchers.context and returns its result unchanged. A thrown failure other than
     * cancellation is logged under methodName and given to handleError as a BillingError with the
     * message "<methodName>, exception: <message>", with logName as the operation.
     */
    private suspend fun executeWithLock(
        methodName: String,
        logName: String,
        block: suspend () -> PurchaseResult
    ): PurchaseResult {
        val result = try {
            Result.success(mutex.withLock {
                withContext(dispatchers.context) {
                    block()
                }
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        return result.getOrElse {
            logger().log("GoogleBilling", methodName, throwable = it)
            handleError(
                BillingError("$methodName, exception: ${it.message}"),
                methodName,
                logName
            )
        }
    }

    suspend fun queryNonConfirmedPurchases(): PurchaseResult {
        return executeWithLock("queryNonConfirmedPurchases", "fetch non confirmed") {
            execute(
                actionName = "queryNonConfirmedPurchases",
                logName = "fetch non confirmed"
            ) {
                // A throw from the query is caught here and handed to execute as a failed Result
                // instead of escaping to executeWithLock.
                try {
                    Result.success(PurchaseQueryContinuation(this, "queryNonConfirmedPurchases", "fetch non confirmed").query())
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        }
    }

    suspend fun restorePurchases(): PurchaseResult {
        val result = executeWithLock("restorePurchases", "restore") {
            execute(
                actionName = "restorePurchases",
                logName = "restore"
            ) {
                try {
                    // trySyncPurchases takes no lock itself; here it runs inside the lock held by
                    // executeWithLock.
                    Result.success(trySyncPurchases("restorePurchases", "restore"))
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        }
        // Launched only after the restore has returned, success or error, so the lock is already
        // released and the non-reentrant mutex cannot block. Launching rather than calling keeps
        // restorePurchases from waiting on pendingLambda.
        components.scope.launch {
            runLockedTask()
        }
        return result
    }

    /**
     * Same lock-and-convert pattern as executeWithLock, written out inline and run on
     * dispatchers.default instead of dispatchers.context, with ProductDetailsQuery producing the
     * result.
     */
    suspend fun fetchProducts(
        requests: List<PurchaseRequest>
    ): PurchaseResult {
        val name = "fetchProducts"
        val operation = "fetch"
        // Cancellation is passed on; any other failure is reported as a billing error
        val result = try {
            Result.success(
                mutex.withLock {
                    withContext(dispatchers.default) {
                        ProductDetailsQuery(this@BillingPurchaseHandler, name, requests, operation).run()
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
        // On failure exceptionOrNull is non-null, so a throwable with message "timeout" yields the
        // error text "fetchProducts, exception: timeout".
        logger().log("GoogleBilling", name, throwable = result.exceptionOrNull())
        val exception = result.exceptionOrNull()
        return handleError(BillingError("$name, exception: ${exception?.message}"), name, operation)
    }

    private suspend fun verifyPurchase(
        productInfo: ProductInfo,
        purchase: Purchase
    ) {
        val analytics: DbPurchaseAnalytics? =
            loadPurchaseAnalytics(purchaseStorage(), purchase.purchaseToken)
        // Analytics for this purchase have already been sent
        if (analytics != null && analytics.isTracked()) {
            return
        }
        var request: DbPurchaseRequest? =
            purchaseStorage().getRequestByPurchaseToken(purchase.purchaseToken, StoreType.Google)
        if (request == null) {
            request = purchaseStorage().getRequestById(productInfo.id, StoreType.Google)
        }
        components.purchaseTracker.trackPurchase(
            productInfo,
            purchase,
            request?.placement,
            request?.source,
            request?.requestId
        )
        markPurchaseTracked(purchaseStorage(), purchase.purchaseToken)
    }

    // Queries the owned purchases of every product type, acknowledges the ones not yet
    // acknowledged and, when product checks are on, drops purchases that fail verification.
    suspend fun trySyncPurchases(methodName: String?, operation: String?): PurchaseResult {
        // Filled per type inside the loop and combined into OwnedPurchases only after every type
        // has been handled.
        var inAppPurchases: List<Purchase> = emptyList()
        var subscriptionPurchases: List<Purchase> = emptyList()

        // Types are handled in ProductType.entries order; an error for any type returns at once
        // and discards whatever earlier types collected.
        for (type in ProductType.entries) {
            val (purchasesResult, purchases) = billingApi().queryPurchases(type)
            // Maps the response code to an error result, with null meaning OK. USER_CANCELED is
            // only logged and wrapped, without handleError; codes not listed go through
            // BillingErrors.from with the method name and product type in the message.
            val purchasesError = when (purchasesResult.responseCode) {
                BillingResponseCode.USER_CANCELED -> {
                    BillingLogger.log(
                        logger(),
                        "GoogleBilling",
                        methodName,
                        "error=$UserCanceledError operation=$operation",
                    )
                    PurchaseResult(UserCanceledError)
                }
                BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, methodName, operation)
                BillingResponseCode.BILLING_UNAVAILABLE -> handleError(ServiceUnavailableError, methodName, operation)
                BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(ServiceUnavailableError, methodName, operation)
                BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(AlreadyOwnedError, methodName, operation)
                BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwnedError, methodName, operation)
                BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnectedError, methodName, operation)
                BillingResponseCode.OK -> null
                else -> handleError(
                    BillingErrors.from(purchasesResult, "$methodName, ${type.type}, query purchases"),
                    methodName,
                    operation,
                )
            }
            if (purchasesError != null) {
                return purchasesError
            }

            // Keeps only PURCHASED purchases, so pending ones are left out. Purchases not yet
            // acknowledged are acknowledged here as a side effect of the filter and kept only if
            // that call returns OK; a failed acknowledgement drops the purchase from this sync.
            val acknowledged = purchases
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .filter { it.isAcknowledged || billingApi().acknowledgePurchase(it.purchaseToken).responseCode == BillingResponseCode.OK }

            // Every product id of every kept purchase, in order and with duplicates: purchases
            // with products [a] and [a, b] give [a, a, b].
            val productQueries = acknowledged.asSequence()
                .map { it.products }
                .flatten()
                .toList()

            var ownedPurchases: List<Purchase> = acknowledged
            // Details are fetched and purchases verified only when product checks are on and at
            // least one id exists; otherwise every acknowledged purchase counts as owned.
            if (isProductCheckEnabled && productQueries.isNotEmpty()) {
                val (detailsResult, detailsList) = billingApi().queryProductDetails(productQueries, type)
                val detailsError = when (detailsResult.responseCode) {
                    BillingResponseCode.USER_CANCELED -> {
                        BillingLogger.log(
                            logger(),
                            "GoogleBilling",
                            methodName,
                            "error=$UserCanceledError operation=$operation",
                        )
                        PurchaseResult(UserCanceledError)
                    }
                    BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, methodName, operation)
                    BillingResponseCode.BILLING_UNAVAILABLE -> handleError(ServiceUnavailableError, methodName, operation)
                    BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(ServiceUnavailableError, methodName, operation)
                    BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(AlreadyOwnedError, methodName, operation)
                    BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwnedError, methodName, operation)
                    BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnectedError, methodName, operation)
                    BillingResponseCode.OK -> null
                    else -> handleError(
                        BillingErrors.from(detailsResult, "$methodName, ${type.type}, query products"),
                        methodName,
                        operation,
                    )
                }
                if (detailsError != null) {
                    return detailsError
                }

                // Details that ProductMapper cannot map are dropped. If detailsList is null,
                // products is null too, each purchase then matches no product, and all() on an
                // empty list is true, so the purchase is kept.
                val products = detailsList?.mapNotNull { ProductMapper.toProductInfo(it, null, type) }
                // A purchase survives unless a matched product's verification returns
                // VerificationFailed; a null result, as when verification is off, counts as
                // passing, and ids without details are skipped. With products [a, b], a passing
                // and b lacking details, the purchase is kept. Passed verifications also send
                // analytics.
                ownedPurchases = acknowledged.filter { purchase ->
                    purchase.products
                        .mapNotNull { productId -> products?.firstOrNull { it.id == productId } }
                        .all { verifyPurchase(purchase, it) != VerificationFailed }
                }
            }

            // Any type other than Subscription is stored as in-app; if there are several such
            // types, the one handled last replaces the list.
            if (type == ProductType.Subscription) {
                subscriptionPurchases = ownedPurchases
            } else {
                inAppPurchases = ownedPurchases
            }
        }

        // In-app results are reduced to a flat list of product ids, without the purchases' tokens
        // or times.
        val productIds = inAppPurchases.map { it.products }.flatten()
        // One SubscriptionPurchase per product id of each purchase, with purchaseTime read as
        // milliseconds: a purchase with time 1500 and products [s1] gives (s1, 1.5s, its token).
        val subscriptions = subscriptionPurchases.map { purchase ->
            purchase.products.map {
                SubscriptionPurchase(
                    it,
                    purchase.purchaseTime.toDuration(DurationUnit.MILLISECONDS),
                    purchase.purchaseToken,
                )
            }
        }.flatten()
        return PurchaseResult(OwnedPurchases(productIds, subscriptions))
    }

    /**
     * Runs FetchPurchasesAction under the lock on dispatchers.context. Logs and errors use the
     * name queryPurchasedProducts rather than the function name, and a thrown failure other than
     * cancellation becomes a BillingError for operation "fetch confirmed".
     */
    suspend fun fetchConfirmedPurchases(): PurchaseResult {
        val method = "queryPurchasedProducts"
        val action = "fetch confirmed"

        return try {
            mutex.withLock {
                withContext(dispatchers.context) {
                    val fetchAction = FetchPurchasesAction(this@BillingPurchaseHandler, method, action)
                    fetchAction.execute()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger().log("GoogleBilling", method, throwable = e)
            handleError(BillingError("$method, exception: ${e.message}"), method, action)
        }
    }

    /**
     * Runs ConfirmPurchaseAction under the lock on dispatchers.context; productId is not passed
     * on. Thrown failures other than cancellation are logged and returned as a BillingError for
     * operation accept.
     */
    suspend fun confirmPurchase(
        productId: String,
        kind: ProductKind,
        purchaseToken: String
    ): PurchaseResult {
        val method = "confirmPurchase"
        val step = "accept"
        return try {
            mutex.withLock {
                withContext(dispatchers.context) {
                    val confirmAction = ConfirmPurchaseAction(purchaseToken, this@BillingPurchaseHandler, kind)
                    confirmAction.execute()
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger().log("GoogleBilling", method, throwable = e)
            handleError(BillingError("$method, exception: ${e.message}"), method, step)
        }
    }

    /**
     * Confirms a completed purchase by consuming or acknowledging it through BillingApi. Billing
     * failures come back as a PurchaseResult error rather than an exception.
     */
    // Queries the owned purchases, checks the matching one, then consumes or acknowledges it
    // and maps each billing response code to a result.
    @Suppress("MemberVisibilityCanBePrivate")
    suspend fun acceptPurchase(
        purchaseToken: String,
        kind: ProductKind,
    ): PurchaseResult {
        // Takes no lock of its own, so serialisation with the other billing calls depends on the
        // caller. Logs and errors are tagged confirmPurchaseInternal.
        val method = "confirmPurchaseInternal"
        val operation = "accept"

        logger().log("GoogleBilling", method, "transactionId=$purchaseToken type=${kind.type}")

        // Query purchases list
        val (queryResult, purchases) =
            billingApi().queryPurchases(kind.type)
        // Same response code table as the other queries; an unlisted code is wrapped with the
        // purchase token in its message.
        val queryError = when (queryResult.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                logger().log("GoogleBilling", method, "error=$error operation=$operation")
                PurchaseResult(error)
            }

            BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, method, operation)
            BillingResponseCode.BILLING_UNAVAILABLE -> handleError(ServiceUnavailableError, method, operation)
            BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(ServiceUnavailableError, method, operation)
            BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(AlreadyOwnedError, method, operation)
            BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwnedError, method, operation)
            BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnectedError, method, operation)
            BillingResponseCode.OK -> null
            else -> handleError(
                BillingErrors.from(queryResult, "$method, $purchaseToken, query purchases"),
                method,
                operation,
            )
        }
        if (queryError != null) {
            return queryError
        }

        // Check if the purchase exists
        val purchase = purchases.find { it.purchaseToken == purchaseToken }
        // Not found
        if (purchase == null) {
            // A token missing from the purchases of kind.type gives ItemNotOwnedError, the same as
            // a purchase found in a state other than PURCHASED, so pending purchases cannot be
            // confirmed here.
            return handleError(
                ItemNotOwnedError,
                method,
                operation,
            )
        } else {
            // Invalid state
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                return handleError(
                    ItemNotOwnedError,
                    method,
                    operation,
                )
            }
        }

        // Confirm purchase: the first type is consumed, the others are acknowledged
        val result = when (kind.ordinal) {
            // The branch is chosen by kind.ordinal, so reordering the ProductKind cases
            // swaps consume and acknowledge.
            0 -> {
                billingApi().consumePurchase(purchaseToken)
            }

            // An already acknowledged purchase returns AlreadyOwnedError without calling the
            // billing API; only unacknowledged ones are acknowledged.
            1, 2 -> {
                if (purchase.isAcknowledged) {
                    logger().log("GoogleBilling", method, "The product has already been acknowledged ($purchaseToken)")
                    return handleError(
                        AlreadyOwnedError,
                        method,
                        operation,
                    )
                } else {
                    billingApi().acknowledgePurchase(purchaseToken)
                }
            }

            else -> throw NoWhenBranchMatchedException()
        }

        // The consume or acknowledge response goes through the same code table; only OK reaches
        // PurchaseResult(true).
        val acceptError = when (result.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                val error = UserCanceledError
                logger().log("GoogleBilling", method, "error=$error operation=$operation")
                PurchaseResult(error)
            }

            BillingResponseCode.NETWORK_ERROR -> handleError(NetworkError, method, operation)
            BillingResponseCode.BILLING_UNAVAILABLE -> handleError(ServiceUnavailableError, method, operation)
            BillingResponseCode.SERVICE_UNAVAILABLE -> handleError(ServiceUnavailableError, method, operation)
            BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(AlreadyOwnedError, method, operation)
            BillingResponseCode.ITEM_NOT_OWNED -> handleError(ItemNotOwnedError, method, operation)
            BillingResponseCode.SERVICE_DISCONNECTED -> handleError(ServiceDisconnectedError, method, operation)
            BillingResponseCode.OK -> null
            else -> handleError(
                BillingErrors.from(result, "$method, $purchaseToken, accept purchase"),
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

    /**
     * Takes no lock, unlike the query and confirm calls; it only switches to dispatchers.context
     * for googlePurchase. options and accountIds are asserted non-null, and the exception that
     * would raise is caught below like any other failure.
     */
    suspend fun purchase(
        request: PurchaseRequest,
        options: PurchaseOptions?,
        accountIds: AccountIds?,
    ): PurchaseResult {
        val name = "purchase"
        // Cancellation is rethrown; any other failure is logged and reported as a billing error.
        val result = try {
            Result.success(
                withContext(dispatchers.context) {
                    googlePurchase(this@BillingPurchaseHandler, request, options!!, accountIds!!)
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        if (result.isSuccess) {
            return result.getOrThrow()
        }
        logger().log("GoogleBilling", name, throwable = result.exceptionOrNull())
        val error = BillingError(name + ", exception: " + result.exceptionOrNull()?.message)
        // The function name serves as both the method and the operation passed to handleError.
        return handleError(error, name, name)
    }

    /**
     * Runs an arbitrary request under the lock on dispatchers.context. Nothing is caught here, so
     * any throwable from the request reaches the caller, and the request must not call back into a
     * locking method of this handler.
     */
    suspend fun runExclusive(
        request: BillingRequest,
    ): PurchaseResult = mutex.withLock {
        withContext(dispatchers.context) {
            request.invoke()
        }
    }

    /**
     * Sends stored failed confirmations again. Returns NothingToRetry when storage holds none,
     * QueryResult when every entry was settled, and QueryFailed when some stayed queued or an
     * exception other than cancellation was thrown.
     */
    suspend fun retryFailedConfirmations(reason: RetryReason): RetryOutcome {
        val tag = "retryFailedConfirmationsInternal"
        return runCatching<RetryOutcome> {
            logger().log("GoogleBilling", tag, "reason=$reason")
            val failures = purchaseStorage().fetchFailedConfirmations()
            if (failures.isEmpty()) {
                logger().log("GoogleBilling", tag, "nothing to accept")
                return@runCatching NothingToRetry
            }

            val errors = mutableListOf<DbFailedConfirmation>()
            failures.forEach {
                // Chosen by the stored type rather than by ordinal as in acceptPurchase:
                // consumables are consumed, every other kind is acknowledged.
                val result: BillingResult = if (it.type == ProductKind.Consumable) {
                    billingApi().consumePurchase(it.token)
                } else {
                    billingApi().acknowledgePurchase(it.token)
                }

                // Maps each response to an error result, null for OK; BILLING_UNAVAILABLE and
                // SERVICE_UNAVAILABLE both become ServiceUnavailableError, which later keeps the
                // entry queued.
                val outcome = when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> null
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        val error = UserCanceledError
                        logger().log(
                            "GoogleBilling",
                            tag,
                            "error=$error operation=accept"
                        )
                        PurchaseResult(error)
                    }

                    BillingClient.BillingResponseCode.NETWORK_ERROR -> handleError(
                        NetworkError,
                        tag,
                        "accept"
                    )

                    BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE ->
                        handleError(
                            ServiceUnavailableError,
                            tag,
                            "accept"
                        )

                    BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> handleError(
                        AlreadyOwnedError,
                        tag,
                        "accept"
                    )

                    BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> handleError(
                        ItemNotOwnedError,
                        tag,
                        "accept"
                    )

                    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> handleError(
                        ServiceDisconnectedError,
                        tag,
                        "accept"
                    )

                    else -> {
                        val error = BillingErrors.from(result, "Reconfirmation failed [${it.token}]")
                        handleError(error, tag, "accept")
                    }
                }

                // Transient failures stay queued for another attempt; everything else is settled.
                when (outcome?.error) {
                    is NetworkError, is ServiceDisconnectedError, is ServiceUnavailableError -> errors.add(it)
                    else -> purchaseStorage().markResolved(it.token, it.type)
                }
            }

            // Only entries whose retry hit a transient error are passed back; OK, cancelled,
            // already owned, not owned and unknown codes were marked resolved above. For three
            // entries where one got NETWORK_ERROR, a list of one is saved and QueryFailed
            // returned. A throw midway skips this save, while entries already marked resolved stay
            // resolved.
            purchaseStorage().saveFailedConfirmations(errors)

            return@runCatching if (errors.isEmpty()) QueryResult else QueryFailed
        }.onFailure {
            // Cancellation is propagated rather than treated as a failed retry.
            if (it is CancellationException) throw it
            // The throwable is logged, and the fold below turns it into QueryFailed.
            logger().log("GoogleBilling", tag, throwable = it)
        }.fold(
            onSuccess = { it },
            onFailure = { QueryFailed }
        )
    }

    // Sends the analytics event for a verified purchase once, then marks it as tracked.
    suspend fun sendPurchaseAnalytics(
        productInfo: ProductInfo,
        purchase: Purchase,
        verification: VerificationPassed,
    ) {
        // Storage and token are read once and reused for the load and the final mark.
        val storage = purchaseStorage()
        val purchaseToken = purchase.purchaseToken
        val dbPurchaseAnalytics: DbPurchaseAnalytics? = withContext(dispatchers.context) {
            loadPurchaseAnalytics(storage, purchaseToken)
        }
        // Three early exits: no stored analytics record, a record that is not trackable, or one
        // already tracked; only past all three is the event sent.
        if (dbPurchaseAnalytics == null) {
            return
        }
        if (!dbPurchaseAnalytics.isTrackable()) {
            return
        }
        if (dbPurchaseAnalytics.isTracked()) {
            return
        }
        val tracker = components.purchaseTracker
        val price = productInfo.price.amount
        val currency = productInfo.price.currencyCode
        val purchaseSignature = verification.purchaseSignature
        // The event is sent on dispatchers.default and the record marked on dispatchers.context.
        // Marking follows trackPurchase, so a throw from tracking leaves the record unmarked and a
        // later call tries again.
        withContext(dispatchers.default) {
            trackPurchase(tracker, price, currency, purchaseToken, purchaseSignature)
        }
        withContext(dispatchers.context) {
            markPurchaseTracked(storage, purchaseToken)
        }
    }

    /**
     * Returns null when verification is disabled, which trySyncPurchases treats as passing.
     * Otherwise the price, currency, product id, token, signature and raw JSON go to the verifier,
     * and a VerificationPassed result also triggers sendPurchaseAnalytics before it is returned.
     */
    suspend fun verifyPurchase(purchase: Purchase, productInfo: ProductInfo): VerificationResult? {
        if (!verificationEnabled) {
            return null
        }
        val purchaseVerificationImpl = components.verification
        val price = productInfo.price.amount
        val currency = productInfo.price.currencyCode
        val id = productInfo.id
        val purchaseToken = purchase.purchaseToken
        val signature = purchase.signature
        val originalJson = purchase.originalJson
        val result = purchaseVerificationImpl.verify(price, currency, id, purchaseToken, signature, originalJson)

        if (result is VerificationPassed) {
            sendPurchaseAnalytics(productInfo, purchase, result)
        }

        return result
    }

    // A completed purchase pushed by the store runs the pending lambda.
    suspend fun handleProductUpdates(update: BillingFlowResult) {
        // Needs both an OK response and at least one PURCHASED item; a null purchase list or only
        // pending items run nothing.
        if (update.billingResult.responseCode == BillingResponseCode.OK &&
            update.purchases.orEmpty().any { it.purchaseState == Purchase.PurchaseState.PURCHASED }
        ) {
            runLockedTask()
        }
    }

    suspend fun handlePending() {
        // Restores only when restoreOnConnect is set, and the restore result is discarded;
        // restorePurchases also launches runLockedTask, so pendingLambda runs afterwards.
        if (restoreOnConnect) restorePurchases()
    }
}
