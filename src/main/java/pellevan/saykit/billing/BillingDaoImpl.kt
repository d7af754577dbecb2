/*
 * Reads and writes the billing database's five tables, and opens and upgrades the schema. Each DAO
 * prepares its SQL on a connection inside performBlocking, with reads marked read-only and outside
 * a transaction, and writes run in a transaction. Enums are stored by name, durations as whole
 * milliseconds and booleans as 0 or 1, while nullable text passes through two small helpers.
 * OpenDelegate creates all five tables on a new database at version 3; a database at version 1 or
 * 2 gets the missing tables through Migration1 and Migration2, which reuse the same CREATE
 * statements.
 */
package pellevan.saykit.billing

import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.Migration
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.execSQL
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import pellevan.saykit.feature.purchase.data.db.BillingDatabase.Companion.TABLE_CONFIRMATION
import pellevan.saykit.feature.purchase.data.db.BillingDatabase.Companion.TABLE_PRODUCT_INFO
import pellevan.saykit.feature.purchase.data.db.BillingDatabase.Companion.TABLE_PURCHASE_ANALYTICS
import pellevan.saykit.feature.purchase.data.db.BillingDatabase.Companion.TABLE_PURCHASE_REQUEST
import pellevan.saykit.feature.purchase.data.db.BillingDatabase.Companion.TABLE_VALIDATION
import pellevan.saykit.feature.purchase.data.db.BillingDatabase_Impl
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseAnalyticsDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao
import pellevan.saykit.feature.purchase.data.db.model.DbFailedConfirmation
import pellevan.saykit.feature.purchase.data.db.model.DbProductInfo
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseRequest
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseValidation

// Version 1 had t1-t3, Migration1 adds t4 and Migration2 adds t5.
private const val CREATE_T1: String =
    "CREATE TABLE IF NOT EXISTS `$TABLE_CONFIRMATION` (`token` TEXT NOT NULL, `type` TEXT NOT NULL, PRIMARY KEY(`token`))"
private const val CREATE_T2: String =
    "CREATE TABLE IF NOT EXISTS `$TABLE_VALIDATION` (`purchaseToken` TEXT NOT NULL, `type` TEXT, PRIMARY KEY(`purchaseToken`))"
private const val CREATE_T3: String =
    "CREATE TABLE IF NOT EXISTS `$TABLE_PRODUCT_INFO` (`productId` TEXT NOT NULL, `productConfig` TEXT, PRIMARY KEY(`productId`))"
/**
 * Both createAllTables and Migration1 run this; IF NOT EXISTS makes a second run on an existing
 * table do nothing.
 */
private const val CREATE_T4: String =
    "CREATE TABLE IF NOT EXISTS `$TABLE_PURCHASE_ANALYTICS` (`purchaseToken` TEXT NOT NULL, `productId` TEXT NOT NULL, `purchaseState` INTEGER NOT NULL, `placement` TEXT, `source` TEXT, `requestId` TEXT, `tracked` INTEGER NOT NULL, PRIMARY KEY(`purchaseToken`))"
/**
 * The key is productId plus createdAt, so two requests for one product in the same millisecond
 * collide, and the plain INSERT in PurchaseRequestDaoImpl then fails with a constraint error.
 */
private const val CREATE_T5: String =
    "CREATE TABLE IF NOT EXISTS `$TABLE_PURCHASE_REQUEST` (`productId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `store` TEXT NOT NULL, `type` TEXT NOT NULL, `purchaseToken` TEXT, `placement` TEXT, `source` TEXT, `requestId` TEXT, PRIMARY KEY(`productId`, `createdAt`))"

/**
 * Lets a null value reach a nullable column, since bindText takes only a non-null string.
 */
private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
  if (value == null) bindNull(index) else bindText(index, value)
}

/**
 * Checks for SQL NULL first, so a nullable column reads back as null instead of as text.
 */
private fun SQLiteStatement.getTextOrNull(index: Int): String? = if (isNull(index)) null else getText(index)

class FailedConfirmationDaoImpl(private val __db: RoomDatabase) : FailedConfirmationDao {
  public override fun getAll(): List<DbFailedConfirmation> {
    val _sql: String = "SELECT * FROM `$TABLE_CONFIRMATION`"
    // The arguments select a read-only connection with no transaction.
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfToken: Int = getColumnIndexOrThrow(_stmt, "token")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _result: MutableList<DbFailedConfirmation> = mutableListOf()
        while (_stmt.step()) {
          // valueOf throws IllegalArgumentException for a stored name that is not a ProductKind
          // constant, so renaming a constant makes older rows unreadable.
          _result.add(DbFailedConfirmation(_stmt.getText(_columnIndexOfToken),
              ProductKind.valueOf(_stmt.getText(_columnIndexOfType))))
        }
        _result
      }
    }
  }

  // Delete and inserts share one transaction, so readers see either the old set or the new one; an
  // empty list just clears the table, and a repeated token breaks the primary key and aborts the
  // whole replacement.
  public override fun replaceAll(items: List<DbFailedConfirmation>): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.execSQL("DELETE FROM `$TABLE_CONFIRMATION`")
    _connection.prepare("INSERT INTO `$TABLE_CONFIRMATION` (`token`,`type`) VALUES (?,?)").use { _stmt ->
      for (item in items) {
        _stmt.bindText(1, item.token)
        _stmt.bindText(2, item.type.name)
        _stmt.step()
        // reset lets the one prepared statement run again for the next item, with its bindings
        // overwritten on each pass.
        _stmt.reset()
      }
    }
  }
}

class PurchaseValidationDaoImpl(private val __db: RoomDatabase) : PurchaseValidationDao {
  public override fun get(purchaseToken: String): DbPurchaseValidation? {
    val _sql: String = "SELECT * FROM `$TABLE_VALIDATION` WHERE `purchaseToken` = ?"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, purchaseToken)
        // purchaseToken is the primary key, so at most one row can match.
        if (_stmt.step()) {
          DbPurchaseValidation(_stmt.getText(getColumnIndexOrThrow(_stmt, "purchaseToken")),
              _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "type"))?.let(ProductKind::valueOf))
        } else {
          null
        }
      }
    }
  }

  /**
   * INSERT OR REPLACE overwrites any row that already has this token.
   */
  public override fun upsert(item: DbPurchaseValidation): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("INSERT OR REPLACE INTO `$TABLE_VALIDATION` (`purchaseToken`,`type`) VALUES (?,?)").use { _stmt ->
      _stmt.bindText(1, item.purchaseToken)
      _stmt.bindTextOrNull(2, item.type?.name)
      _stmt.step()
    }
  }
}

class ProductInfoDaoImpl(private val __db: RoomDatabase) : ProductInfoDao {
  public override fun getAll(): List<DbProductInfo> {
    val _sql: String = "SELECT * FROM `$TABLE_PRODUCT_INFO`"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfProductConfig: Int = getColumnIndexOrThrow(_stmt, "productConfig")
        val _result: MutableList<DbProductInfo> = mutableListOf()
        while (_stmt.step()) {
          _result.add(DbProductInfo(_stmt.getText(_columnIndexOfProductId),
              _stmt.getTextOrNull(_columnIndexOfProductConfig)?.let(ProductKind::valueOf)))
        }
        _result
      }
    }
  }

  /**
   * All rows go in one transaction; for a productId that appears twice in the list, the later item
   * wins.
   */
  public override fun upsertAll(items: List<DbProductInfo>): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("INSERT OR REPLACE INTO `$TABLE_PRODUCT_INFO` (`productId`,`productConfig`) VALUES (?,?)").use { _stmt ->
      for (item in items) {
        _stmt.bindText(1, item.productId)
        _stmt.bindTextOrNull(2, item.productConfig?.name)
        _stmt.step()
        _stmt.reset()
      }
    }
  }
}

class PurchaseRequestDaoImpl(private val __db: RoomDatabase) : PurchaseRequestDao {
  public override fun insert(item: DbPurchaseRequest): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("INSERT INTO `$TABLE_PURCHASE_REQUEST` (`productId`,`createdAt`,`store`,`type`,`purchaseToken`,`placement`,`source`,`requestId`) VALUES (?,?,?,?,?,?,?,?)").use { _stmt ->
      _stmt.bindText(1, item.productId)
      // Only whole milliseconds are kept, so 1500.7 ms is stored as 1500; a duration built from
      // milliseconds, as Timer gives, comes back exactly.
      _stmt.bindLong(2, item.createdAt.inWholeMilliseconds)
      _stmt.bindText(3, item.store.name)
      _stmt.bindText(4, item.type.name)
      _stmt.bindTextOrNull(5, item.purchaseToken)
      _stmt.bindTextOrNull(6, item.placement)
      _stmt.bindTextOrNull(7, item.source)
      _stmt.bindTextOrNull(8, item.requestId)
      _stmt.step()
    }
  }

  /**
   * The row is matched by its full key; if none matches, nothing changes and no error is raised.
   * Setting a null token makes the row open again for getLastOpen.
   */
  public override fun setToken(productId: String, createdAt: Duration, purchaseToken: String?): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("UPDATE `$TABLE_PURCHASE_REQUEST` SET `purchaseToken` = ? WHERE `productId` = ? AND `createdAt` = ?").use { _stmt ->
      _stmt.bindTextOrNull(1, purchaseToken)
      _stmt.bindText(2, productId)
      _stmt.bindLong(3, createdAt.inWholeMilliseconds)
      _stmt.step()
    }
  }

  /**
   * Returns the newest request that carries this token, or null.
   */
  public override fun getByToken(purchaseToken: String, store: StoreType): DbPurchaseRequest? =
      queryOne("SELECT * FROM `$TABLE_PURCHASE_REQUEST` WHERE `purchaseToken` = ? AND `store` = ? ORDER BY `createdAt` DESC LIMIT 1", purchaseToken, store.name)

  /**
   * An open request is one with no token yet; the newest open one for the product and store is
   * returned.
   */
  public override fun getLastOpen(productId: String, store: StoreType): DbPurchaseRequest? =
      queryOne("SELECT * FROM `$TABLE_PURCHASE_REQUEST` WHERE `productId` = ? AND `store` = ? AND `purchaseToken` IS NULL ORDER BY `createdAt` DESC LIMIT 1", productId, store.name)

  /**
   * Deletes open requests for the product in every store; requests that already carry a token are
   * kept.
   */
  public override fun deleteOpen(productId: String): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("DELETE FROM `$TABLE_PURCHASE_REQUEST` WHERE `productId` = ? AND `purchaseToken` IS NULL").use { _stmt ->
      _stmt.bindText(1, productId)
      _stmt.step()
    }
  }

  /**
   * The arguments are bound as text in order, starting at index 1, to match the placeholders in
   * the SQL.
   */
  private fun queryOne(_sql: String, vararg args: String): DbPurchaseRequest? =
      performBlocking(__db, true, false) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      args.forEachIndexed { _index, _arg -> _stmt.bindText(_index + 1, _arg) }
      // Only the first row is read; both callers' queries end in LIMIT 1.
      if (_stmt.step()) {
        DbPurchaseRequest(
            productId = _stmt.getText(getColumnIndexOrThrow(_stmt, "productId")),
            createdAt = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")).milliseconds,
            store = StoreType.valueOf(_stmt.getText(getColumnIndexOrThrow(_stmt, "store"))),
            type = ProductKind.valueOf(_stmt.getText(getColumnIndexOrThrow(_stmt, "type"))),
            purchaseToken = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "purchaseToken")),
            placement = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "placement")),
            source = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "source")),
            requestId = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "requestId")),
        )
      } else {
        null
      }
    }
  }
}

class PurchaseAnalyticsDaoImpl(private val __db: RoomDatabase) : PurchaseAnalyticsDao {
  /**
   * OR IGNORE keeps an existing row for the token unchanged, so saving the same purchase again
   * cannot reset tracked to false.
   */
  public override fun insertIgnore(item: DbPurchaseAnalytics): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("INSERT OR IGNORE INTO `$TABLE_PURCHASE_ANALYTICS` (`purchaseToken`,`productId`,`purchaseState`,`placement`,`source`,`requestId`,`tracked`) VALUES (?,?,?,?,?,?,?)").use { _stmt ->
      _stmt.bindText(1, item.purchaseToken)
      _stmt.bindText(2, item.productId)
      _stmt.bindLong(3, item.purchaseState.toLong())
      _stmt.bindTextOrNull(4, item.placement)
      _stmt.bindTextOrNull(5, item.source)
      _stmt.bindTextOrNull(6, item.requestId)
      // Booleans are stored as 1 or 0.
      _stmt.bindLong(7, if (item.tracked) 1L else 0L)
      _stmt.step()
    }
  }

  public override fun get(purchaseToken: String): DbPurchaseAnalytics? {
    val _sql: String = "SELECT * FROM `$TABLE_PURCHASE_ANALYTICS` WHERE `purchaseToken` = ?"
    return performBlocking(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, purchaseToken)
        if (_stmt.step()) {
          DbPurchaseAnalytics(
              purchaseToken = _stmt.getText(getColumnIndexOrThrow(_stmt, "purchaseToken")),
              productId = _stmt.getText(getColumnIndexOrThrow(_stmt, "productId")),
              purchaseState = _stmt.getLong(getColumnIndexOrThrow(_stmt, "purchaseState")).toInt(),
              placement = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "placement")),
              source = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "source")),
              requestId = _stmt.getTextOrNull(getColumnIndexOrThrow(_stmt, "requestId")),
              tracked = _stmt.getLong(getColumnIndexOrThrow(_stmt, "tracked")) != 0L,
          )
        } else {
          null
        }
      }
    }
  }

  /**
   * Updating an unknown token changes no row and raises no error.
   */
  public override fun markTracked(purchaseToken: String): Unit =
      performBlocking(__db, false, true) { _connection ->
    _connection.prepare("UPDATE `$TABLE_PURCHASE_ANALYTICS` SET `tracked` = 1 WHERE `purchaseToken` = ?").use { _stmt ->
      _stmt.bindText(1, purchaseToken)
      _stmt.step()
    }
  }
}

/**
 * Schema version 3 must match the end of the migration chain, Migration1 then Migration2.
 */
class OpenDelegate(private val db: BillingDatabase_Impl) :
    RoomOpenDelegate(3, "28bc061b25f1e92200f7f86f24fe5c41", "28bc061b25f1e92200f7f86f24fe5c41") {
  public override fun createAllTables(connection: SQLiteConnection) {
    connection.execSQL(CREATE_T1)
    connection.execSQL(CREATE_T2)
    connection.execSQL(CREATE_T3)
    connection.execSQL(CREATE_T4)
    connection.execSQL(CREATE_T5)
    // The identity hash is written into a fixed row of room_master_table, which the table drops
    // below leave in place.
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    connection.prepare("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)").use { _stmt ->
      _stmt.bindText(1, identityHash)
      _stmt.step()
    }
  }

  public override fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `$TABLE_CONFIRMATION`")
    connection.execSQL("DROP TABLE IF EXISTS `$TABLE_VALIDATION`")
    connection.execSQL("DROP TABLE IF EXISTS `$TABLE_PRODUCT_INFO`")
    connection.execSQL("DROP TABLE IF EXISTS `$TABLE_PURCHASE_ANALYTICS`")
    connection.execSQL("DROP TABLE IF EXISTS `$TABLE_PURCHASE_REQUEST`")
  }

  public override fun onCreate(connection: SQLiteConnection) {
  }

  public override fun onOpen(connection: SQLiteConnection) {
    // The invalidation tracker is set up on every open, using the connection that opened the
    // database.
    db.initInvalidationTracker(connection)
  }

  public override fun onPreMigrate(connection: SQLiteConnection) {
  }

  public override fun onPostMigrate(connection: SQLiteConnection) {
  }

  // The tables are not compared with the expected schema.
  public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
      RoomOpenDelegate.ValidationResult(true, null)
}

/**
 * Upgrades version 1 to 2 by adding the purchase analytics table; a version 1 database then runs
 * Migration2 as well.
 */
class Migration1 : Migration(1, 2) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL(CREATE_T4)
  }
}

/**
 * Upgrades version 2 to 3 by adding the purchase request table.
 */
class Migration2 : Migration(2, 3) {
  public override fun migrate(connection: SQLiteConnection) {
    connection.execSQL(CREATE_T5)
  }
}
