package pellevan.saykit.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation

internal class BillingPurchaseHandler() : BillingBase() {
    val mutex = Mutex()
    var pendingLambda: suspend () -> Unit = {}

    /**
     * Retries stored failed confirmations. Returns NothingToRetry when none are stored,
     * QueryResult when every one is settled, and QueryFailed when any stay queued or an exception
     * other than cancellation is thrown.
     */
    suspend fun retryFailedConfirmations(reason: RetryReason): RetryOutcome {
        val tag = "retryFailedConfirmationsInternal"
        return runCatching<RetryOutcome> {
            logger().log("GoogleBilling", tag, "reason=$reason")
            val failures = components().fetchFailedConfirmations()
            if (failures.isEmpty()) {
                logger().log("GoogleBilling", tag, "nothing to accept")
                return@runCatching NothingToRetry
            }

            val errors = mutableListOf<DbFailedConfirmation>()
            failures.forEach {
                // Consumable purchases are consumed; every other type is acknowledged.
                val result: BillingResult = if (it.type == PurchaseRequest2.Consumable) {
                    api2().consume(it.token)
                } else {
                    api2().acknowledge(it.token)
                }

                // OK maps to a null outcome, so the purchase is marked resolved below.
                val outcome = when (result.responseCode) {
                    BillingClient.BillingResponseCode.OK -> null
                    // USER_CANCELED is logged here instead of going through handleError. It is not
                    // a transient error, so the purchase is still marked resolved.
                    BillingClient.BillingResponseCode.USER_CANCELED -> {
                        val error = UserCanceledError
                        logger().log(
                            "GoogleBilling",
                            tag,
                            "error=$error operation=accept"
                        )
                        ErrorOutcome(error)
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
                        // The token goes into the message so the failing purchase can be
                        // identified in logs.
                        val error = BillingErrors.of(result, "Reconfirmation failed [${it.token}]")
                        handleError(error, tag, "accept")
                    }
                }

                // Transient failures stay queued for another attempt; everything else is settled.
                when (outcome?.error) {
                    is NetworkError, is ServiceDisconnectedError, is ServiceUnavailableError -> errors.add(it)
                    else -> confirmationTracker().markResolved(it.token, it.type)
                }
            }

            // Only transient failures are passed here, so an empty list is saved when all are
            // settled.
            components().saveFailedConfirmations(errors)

            return@runCatching if (errors.isEmpty()) QueryResult else QueryFailed
        }.onFailure {
            // Cancellation is propagated rather than treated as a failed retry.
            if (it is CancellationException) throw it
            logger().log("GoogleBilling", tag, throwable = it)
        }.fold(
            onSuccess = { it },
            onFailure = { QueryFailed }
        )
    }

}
