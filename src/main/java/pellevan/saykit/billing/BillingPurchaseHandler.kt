package pellevan.saykit.billing

import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

// Runs billing queries one at a time under a shared lock.
internal class BillingPurchaseHandler(
    config: BillingConfig
) : BillingBase(config) {

    var callback: suspend () -> Unit = {}

    val mutex = Mutex()

    suspend fun runLockedTask() {
        // Mutex is not reentrant, so the callback must not call the locked query methods.
        mutex.withLock {
            try {
                withContext((config.contextProvider() as ContextProvider).context.value) {
                    callback()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation is not swallowed along with task failures.
                throw e
            } catch (e: Throwable) {
                // Failures of the task are ignored.
            }
        }
    }

    private suspend fun executeWithLock(
        methodName: String,
        logName: String,
        block: suspend () -> PurchaseResult
    ): PurchaseResult {
        val result = try {
            Result.success(mutex.withLock {
                withContext((config.contextProvider() as ContextProvider).context.value) {
                    block()
                }
            })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels; only other
            // failures become an error result.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Any failure, including lock or context errors, returns through handleError instead of
        // throwing.
        return result.getOrElse {
            config.logger().e("GoogleBilling", methodName, throwable = it)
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
                try {
                    Result.success(purchaseClient.queryUnconfirmedPurchases())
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
                    Result.success(purchaseClient.queryPurchases())
                } catch (e: Throwable) {
                    Result.failure(e)
                }
            }
        }
        // Launched separately so restore returns without waiting; the callback queues behind the
        // mutex and runs after this restore releases it.
        config.scope().launch {
            runLockedTask()
        }
        return result
    }
}
