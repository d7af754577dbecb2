/*
 * Row types for the billing tables. The purchase token links a closed request to its validation,
 * analytics and failed-confirmation rows.
 */
package pellevan.saykit.feature.purchase.data.db.model

import com.android.billingclient.api.Purchase
import kotlin.time.Duration
import pellevan.saykit.billing.ProductKind
import pellevan.saykit.billing.StoreType

// t1: a confirmation that failed for a transient reason and waits for a retry.
data class DbFailedConfirmation(val token: String, val type: ProductKind)

// t2: a purchase that is completed or settled.
data class DbPurchaseValidation(val purchaseToken: String, val type: ProductKind?)

// t3: the kind a product was last requested as.
data class DbProductInfo(val productId: String, val productConfig: ProductKind?)

// t4: one record per purchase token, for the once-only analytics event.
data class DbPurchaseAnalytics(
    val purchaseToken: String,
    val productId: String,
    val purchaseState: Int,
    val placement: String?,
    val source: String?,
    val requestId: String?,
    val tracked: Boolean,
) {
    /**
     * Only PURCHASED rows count; a pending purchase is stored but is not trackable.
     */
    fun isTrackable(): Boolean = purchaseState == Purchase.PurchaseState.PURCHASED

    fun isTracked(): Boolean = tracked
}

// t5: a purchase request with its attribution; the token is set once the purchase completes.
data class DbPurchaseRequest(
    val productId: String,
    val createdAt: Duration,
    val store: StoreType,
    val type: ProductKind,
    val purchaseToken: String?,
    val placement: String?,
    val source: String?,
    val requestId: String?,
)
