/*
 * Declares the data access contracts PurchaseStorage uses, one per billing table. Failed
 * confirmations, validations and analytics rows are keyed by purchase token. Purchase requests are
 * keyed by product id and createdAt, and the token is filled in later.
 */
package pellevan.saykit.feature.purchase.data.db.dao

import kotlin.time.Duration
import pellevan.saykit.billing.StoreType
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

interface FailedConfirmationDao {
    fun getAll(): List<DbFailedConfirmation>

    // Deletes every row, then inserts the given ones.
    fun replaceAll(items: List<DbFailedConfirmation>)
}

interface PurchaseValidationDao {
    /**
     * Returns null when the token was never completed or settled.
     */
    fun get(purchaseToken: String): DbPurchaseValidation?

    fun upsert(item: DbPurchaseValidation)
}

interface ProductInfoDao {
    fun getAll(): List<DbProductInfo>

    fun upsertAll(items: List<DbProductInfo>)
}

interface PurchaseRequestDao {
    fun insert(item: DbPurchaseRequest)

    // A null token opens the request again.
    fun setToken(productId: String, createdAt: Duration, purchaseToken: String?)

    /**
     * Finds only requests already closed with this token in the given store.
     */
    fun getByToken(purchaseToken: String, store: StoreType): DbPurchaseRequest?

    // The newest request for the product that has no token yet.
    fun getLastOpen(productId: String, store: StoreType): DbPurchaseRequest?

    // Deletes the product's requests that have no token.
    fun deleteOpen(productId: String)
}

interface PurchaseAnalyticsDao {
    // Keeps the existing row when the token is already there.
    fun insertIgnore(item: DbPurchaseAnalytics)

    /**
     * Returns null when no purchase was saved for the token.
     */
    fun get(purchaseToken: String): DbPurchaseAnalytics?

    fun markTracked(purchaseToken: String)
}
