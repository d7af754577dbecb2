/*
 * Checks the Room BillingDatabase in two ways. A hand-built version-1 SQLite file is opened
 * through Room, and its rows must come out through the new DAOs, with the new tables added. A
 * fresh database then checks each DAO's write rules (replace, upsert, ordered open requests,
 * insert-ignore) and that clearAllTables empties them all.
 */
package pellevan.saykit.billing

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pellevan.saykit.feature.purchase.data.db.BillingDatabase
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

@RunWith(RobolectricTestRunner::class)
class BillingDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * allowMainThreadQueries lets the DAO calls run directly on the test thread. Each name is a
     * separate file in the app's database directory, so the two tests share no state.
     */
    private fun open(name: String): BillingDatabase =
        Room.databaseBuilder(context, BillingDatabase::class.java, name).allowMainThreadQueries().build()

    @Test
    fun migratesVersion1KeepingRows() {
        // openOrCreateDatabase cannot create the file if the databases directory is missing, so
        // the parent directories are made first.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("v1.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE t1 (token TEXT NOT NULL, type TEXT NOT NULL, PRIMARY KEY(token))")
            it.execSQL("CREATE TABLE t2 (purchaseToken TEXT NOT NULL, type TEXT, PRIMARY KEY(purchaseToken))")
            it.execSQL("CREATE TABLE t3 (productId TEXT NOT NULL, productConfig TEXT, PRIMARY KEY(productId))")
            it.execSQL("INSERT INTO t1 VALUES ('tok1', 'Consumable')")
            it.execSQL("INSERT INTO t2 VALUES ('tok2', NULL)")
            it.execSQL("INSERT INTO t3 VALUES ('p3', 'Subscription')")
            // Setting user_version to 1 makes Room treat the file as an older schema when open()
            // runs, so it applies its migration instead of building the tables fresh.
            it.version = 1
        }
        val db = open("v1.db")
        // The stored text 'Consumable' must come back as the ProductKind enum, so the type column
        // keeps enum names across the migration.
        assertEquals(listOf(DbFailedConfirmation("tok1", ProductKind.Consumable)), db.failedConfirmationDao().getAll())
        assertEquals(DbPurchaseValidation("tok2", null), db.validationDao().get("tok2"))
        assertEquals(listOf(DbProductInfo("p3", ProductKind.Subscription)), db.productInfoDao().getAll())
        val tables = db.query("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        // t4 and t5 appear only through the migration, and room_master_table is Room's own.
        // Passing the set as the message shows which tables exist when the check fails.
        assertTrue(tables.toString(), tables.containsAll(listOf("t4", "t5", "room_master_table")))
        db.close()
    }

    @Test
    fun daosRoundTripAndClear() {
        val db = open("fresh.db")
        db.failedConfirmationDao().replaceAll(listOf(DbFailedConfirmation("a", ProductKind.Consumable)))
        // A second replaceAll drops every earlier row rather than merging, so only "b" is left.
        db.failedConfirmationDao().replaceAll(listOf(DbFailedConfirmation("b", ProductKind.NonConsumable)))
        assertEquals(listOf(DbFailedConfirmation("b", ProductKind.NonConsumable)), db.failedConfirmationDao().getAll())

        db.validationDao().upsert(DbPurchaseValidation("v", null))
        // Upsert keys on the token: the second call overwrites the null kind instead of adding a
        // row.
        db.validationDao().upsert(DbPurchaseValidation("v", ProductKind.Subscription))
        assertEquals(DbPurchaseValidation("v", ProductKind.Subscription), db.validationDao().get("v"))

        db.productInfoDao().upsertAll(listOf(DbProductInfo("p", null), DbProductInfo("q", ProductKind.Consumable)))
        db.productInfoDao().upsertAll(listOf(DbProductInfo("p", ProductKind.Subscription)))
        // The upsert updates "p" and leaves "q" alone. The rows are compared as sets because
        // getAll's order is not checked.
        assertEquals(setOf(DbProductInfo("p", ProductKind.Subscription), DbProductInfo("q", ProductKind.Consumable)),
            db.productInfoDao().getAll().toSet())

        val requests = db.purchaseRequestDao()
        // The rows differ only in time and last field, so request(n) can be rebuilt to compare
        // against what the DAO returns.
        fun request(at: Long) = DbPurchaseRequest("p", at.milliseconds, StoreType.Google, ProductKind.Consumable, null, "pl", null, "r$at")
        // The inserts run out of time order (1, 3, 2), so getLastOpen must pick the latest time,
        // not the last insert.
        listOf(1L, 3L, 2L).forEach { requests.insert(request(it)) }
        requests.setToken("p", 3.milliseconds, "tok")
        // Setting the token back to null reopens row 3, so it is again the latest open request.
        requests.setToken("p", 3.milliseconds, null)
        assertEquals(request(3), requests.getLastOpen("p", StoreType.Google))
        requests.setToken("p", 3.milliseconds, "tok")
        assertEquals(request(3).copy(purchaseToken = "tok"), requests.getByToken("tok", StoreType.Google))
        // Once row 3 holds a token it no longer counts as open, so the latest open row is now the
        // one at 2 ms.
        assertEquals(request(2), requests.getLastOpen("p", StoreType.Google))
        // deleteOpen removes only the rows without a token: rows 1 and 2 go, and row 3, found by
        // its token, stays.
        requests.deleteOpen("p")
        assertNull(requests.getLastOpen("p", StoreType.Google))
        assertEquals(request(3).copy(purchaseToken = "tok"), requests.getByToken("tok", StoreType.Google))

        val analytics = db.purchaseAnalyticsDao()
        val first = DbPurchaseAnalytics("tok", "p", 1, "pl", "src", null, false)
        analytics.insertIgnore(first)
        // insertIgnore keeps the first row for a token, so this copy's other productId and tracked
        // flag are dropped.
        analytics.insertIgnore(first.copy(productId = "other", tracked = true))
        assertEquals(first, analytics.get("tok"))
        // markTracked changes only the flag; the other fields stay as first inserted.
        analytics.markTracked("tok")
        assertEquals(first.copy(tracked = true), analytics.get("tok"))

        // clearAllTables empties every table but keeps the DAOs usable, which the null lookups
        // below rely on.
        db.clearAllTables()
        assertTrue(db.failedConfirmationDao().getAll().isEmpty() && db.productInfoDao().getAll().isEmpty())
        assertNull(db.validationDao().get("v"))
        assertNull(requests.getByToken("tok", StoreType.Google))
        assertNull(analytics.get("tok"))
        db.close()
    }
}
