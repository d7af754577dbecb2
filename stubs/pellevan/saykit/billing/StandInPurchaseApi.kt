// Stand-in for the maker's purchase backend, which these machines lack: it is available, and its
// purchase answers FallbackError (unpaid), so the purchase goes on through the store.
package pellevan.saykit.billing

class StandInPurchaseApi : PurchaseApi() {
    override fun isAvailable(): Boolean = true

    override fun getPurchaseToken(): String? = null

    override suspend fun purchase(product: ProductInfo, token: String, options: PurchaseOptions, accountIds: AccountIds): PurchaseResult =
        PurchaseResult(FallbackError)
}
