/*
 * Declares the Room database for purchase data, with one abstract accessor for each of five DAOs
 * that a concrete subclass supplies. It also holds the table names for confirmations, validations,
 * product info, purchase requests and analytics.
 */
package pellevan.saykit.feature.purchase.data.db

import androidx.room.RoomDatabase
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseAnalyticsDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao

abstract class BillingDatabase : RoomDatabase() {
    abstract fun failedConfirmationDao(): FailedConfirmationDao
    abstract fun validationDao(): PurchaseValidationDao
    abstract fun productInfoDao(): ProductInfoDao
    abstract fun purchaseRequestDao(): PurchaseRequestDao
    abstract fun purchaseAnalyticsDao(): PurchaseAnalyticsDao

    companion object {
        const val TABLE_CONFIRMATION = "t1"
        const val TABLE_VALIDATION = "t2"
        const val TABLE_PRODUCT_INFO = "t3"
        /**
         * Purchase requests use t5 and analytics use t4, which is out of numeric order, and
         * BillingDatabase_Impl lists the tables in this declaration order.
         */
        const val TABLE_PURCHASE_REQUEST = "t5"
        const val TABLE_PURCHASE_ANALYTICS = "t4"
    }
}
