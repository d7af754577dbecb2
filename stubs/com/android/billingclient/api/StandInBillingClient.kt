// Stand-in for the Play store (the billing service behind BillingClient), which these machines
// lack. Tests and tries hand it in through BillingConfig's billingClientFactory. It answers unpaid:
// it owns nothing and its billing flow ends USER_CANCELED with no purchase, until a test's own call
// adds a product, an owned purchase, a purchase for the next flow or the code of the next call.
package com.android.billingclient.api

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import org.json.JSONObject

// ProductDetails(json) is package-private.
fun productDetailsOf(json: String): ProductDetails = ProductDetails(json)

class StandInBillingClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
    private val catalogue = mutableListOf<ProductDetails>()
    private val owned = mutableListOf<Purchase>()
    private val codes = ArrayDeque<Int>()
    private var nextPurchase: Purchase? = null
    private var connected = false

    fun addProduct(details: ProductDetails) {
        catalogue += details
    }

    fun addOwned(purchase: Purchase) {
        owned += purchase
    }

    fun completeNextFlow(purchase: Purchase) {
        nextPurchase = purchase
    }

    fun answerNext(code: Int) {
        codes.addLast(code)
    }

    private fun next(): BillingResult = result(codes.removeFirstOrNull() ?: BillingResponseCode.OK)

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    private fun typeOf(purchase: Purchase) = catalogue.firstOrNull { it.productId in purchase.products }?.productType

    override fun isReady(): Boolean = connected

    // Play Billing's BillingClient binds to the Play service and reports setup to the listener
    // later. This one connects at once and calls onBillingSetupFinished with OK before returning.
    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        connected = false
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val result = next()
        val found = if (result.responseCode == BillingResponseCode.OK) owned.filter { typeOf(it) == params.zza() } else emptyList()
        listener.onQueryPurchasesResponse(result, found)
    }

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val result = next()
        val asked = (params.zza() as List<*>).map { (it as QueryProductDetailsParams.Product).zza() to it.zzb() }
        val found = if (result.responseCode == BillingResponseCode.OK) catalogue.filter { (it.productId to it.productType) in asked } else emptyList()
        listener.onProductDetailsResponse(result, found)
    }

    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val result = settle(params.purchaseToken) { owned.remove(it) }
        listener.onConsumeResponse(result, params.purchaseToken)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        listener.onAcknowledgePurchaseResponse(settle(params.purchaseToken) {
            owned[owned.indexOf(it)] = Purchase(JSONObject(it.originalJson).put("acknowledged", true).toString(), it.signature)
        })
    }

    private fun settle(token: String, change: (Purchase) -> Unit): BillingResult {
        val result = next()
        if (result.responseCode != BillingResponseCode.OK) return result
        val purchase = owned.firstOrNull { it.purchaseToken == token } ?: return result(BillingResponseCode.ITEM_NOT_OWNED)
        change(purchase)
        return result
    }

    // Play Billing shows a purchase screen and calls the PurchasesUpdatedListener later. Here the
    // listener is called before this method returns, and a flow with no queued purchase ends
    // USER_CANCELED without showing anything.
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = next()
        if (result.responseCode != BillingResponseCode.OK) return result
        val purchase = nextPurchase
        nextPurchase = null
        if (purchase == null) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        } else {
            owned += purchase
            listener.onPurchasesUpdated(result, mutableListOf(purchase))
        }
        return result
    }

    override fun getConnectionState(): Int = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    override fun isFeatureSupported(feature: String): BillingResult = unused()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = unused()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = unused()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = unused()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = unused()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = unused()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = unused()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchaseHistoryAsync(type: String, l: PurchaseHistoryResponseListener) = unused()
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) = unused()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = unused()

    // Each member that uses this throws UnsupportedOperationException, where Play Billing's
    // versions would run the query or show the dialog.
    private fun unused(): Nothing = throw UnsupportedOperationException("not used by the library")
}
