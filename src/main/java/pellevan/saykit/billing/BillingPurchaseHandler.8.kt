package pellevan.saykit.billing

import com.android.billingclient.api.Purchase
import kotlinx.coroutines.withContext
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics

class BillingPurchaseHandler(app: Application) : BillingBase(app) {
    companion object {
        @JvmStatic
        fun identity(value: String): String =
            value
    }

    var handler: suspend () -> Unit = {}

    // Sends the analytics event for a verified purchase once, then marks it as tracked.
    suspend fun sendPurchaseAnalytics(
        productInfo: ProductInfo,
        purchase: Purchase,
        verification: VerificationPassed,
    ) {
        val billingConnection = app.purchaseAnalyticsStore() as PurchaseAnalyticsStoreImpl
        val purchaseToken = purchase.purchaseToken
        // The stored record is looked up by purchase token; with no record, nothing is sent.
        val dbPurchaseAnalytics: DbPurchaseAnalytics? = withContext(billingConnection.app.dispatchers().ioDispatcher) {
            loadPurchaseAnalytics(billingConnection, purchaseToken)
        }
        if (dbPurchaseAnalytics == null) {
            return
        }
        if (!dbPurchaseAnalytics.isTrackable()) {
            return
        }
        // An already tracked record returns here, so the event goes out once per token.
        if (dbPurchaseAnalytics.isTracked()) {
            return
        }
        val databaseRepository = app.purchaseAnalyticsTracker() as PurchaseAnalyticsTrackerImpl
        val price = productInfo.priceInfo().price
        val currency = productInfo.priceInfo().currency
        val purchaseToken2 = purchase.purchaseToken
        val purchaseSignature = verification.purchaseSignature
        withContext(databaseRepository.app.dispatchers().defaultContext) {
            trackPurchase(databaseRepository, price, currency, purchaseToken2, purchaseSignature)
        }
        // Marking happens only after trackPurchase returns, so if tracking throws, the record
        // stays untracked and a later call can send it again.
        val billingConnection2 = app.purchaseAnalyticsStore() as PurchaseAnalyticsStoreImpl
        val purchaseToken3 = purchase.purchaseToken
        withContext(billingConnection2.app.dispatchers().ioDispatcher) {
            markPurchaseTracked(billingConnection2, purchaseToken3)
        }
    }

    suspend fun verifyPurchase(purchase: Purchase, productInfo: ProductInfo): VerificationResult? {
        // Null means verification is turned off, which is distinct from a failed result; no
        // analytics are sent then.
        if (!verificationEnabled) {
            return null
        }
        val purchaseVerificationImpl = app.purchaseVerification()
        val price = productInfo.priceInfo().price
        val currency = productInfo.priceInfo().currency
        val id = productInfo.id
        val purchaseToken = purchase.purchaseToken
        val signature = purchase.signature
        val originalJson = purchase.originalJson
        val result = purchaseVerificationImpl.verify(price, currency, id, purchaseToken, signature, originalJson)

        // Analytics are sent only for a passed verification, using its signature.
        if (result is VerificationPassed) {
            sendPurchaseAnalytics(productInfo, purchase, result)
        }

        return result
    }

}
