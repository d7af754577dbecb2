package pellevan.saykit.billing

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class BillingPurchaseHandler(dependencies: Dependencies) : BillingBase(dependencies) {

    var pendingLambda: suspend () -> Unit = {}
    val mutex = Mutex()

    suspend fun purchase(
        contentInfo: ContentInfo.Iron,
        options: PurchaseOptions?,
        accountIds: AccountIds?,
    ): PurchaseResult {
        val name = "purchase"
        // Cancellation is rethrown; any other failure is logged and reported as a billing error.
        val result = try {
            Result.success(
                withContext(dependencies.dispatchers.io) {
                    GooglePurchaseLambda(contentInfo, options, accountIds).invoke()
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
        dependencies.logger.error("GoogleBilling", name, throwable = result.exceptionOrNull())
        // A throwable without a message yields the text "exception: null".
        val error = BillingError(name + ", exception: " + result.exceptionOrNull()?.message)
        return onFailure(error, name, name)
    }

    /**
     * Requests run one at a time, and the lock stays held while each one runs on the io
     * dispatcher. The mutex is not reentrant, so a request that calls runExclusive again suspends
     * forever.
     */
    suspend fun runExclusive(
        request: BillingRequest,
    ): BillingResponse = mutex.withLock {
        withContext(dependencies.dispatchers.io) {
            request.invoke()
        }
    }

}
