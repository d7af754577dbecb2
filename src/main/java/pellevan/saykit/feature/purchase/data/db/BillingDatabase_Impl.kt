/*
 * Implements BillingDatabase. Each DAO is built on the first call to its accessor, is given this
 * database, and is then cached. Room calls the override hooks while it builds the database, and
 * they supply an invalidation tracker over the five tables, the open delegate, two
 * auto-migrations, and empty sets of type converters and migration specs.
 */
package pellevan.saykit.feature.purchase.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass
import pellevan.saykit.billing.FailedConfirmationDaoImpl
import pellevan.saykit.billing.Migration1
import pellevan.saykit.billing.Migration2
import pellevan.saykit.billing.OpenDelegate
import pellevan.saykit.billing.ProductInfoDaoImpl
import pellevan.saykit.billing.PurchaseAnalyticsDaoImpl
import pellevan.saykit.billing.PurchaseRequestDaoImpl
import pellevan.saykit.billing.PurchaseValidationDaoImpl
import pellevan.saykit.feature.purchase.data.db.dao.FailedConfirmationDao
import pellevan.saykit.feature.purchase.data.db.dao.ProductInfoDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseAnalyticsDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseRequestDao
import pellevan.saykit.feature.purchase.data.db.dao.PurchaseValidationDao

class BillingDatabase_Impl : BillingDatabase() {
  /**
   * The Lazy creates each DAO once and then returns that same instance on every later accessor
   * call.
   */
  private val _failedConfirmationDao: Lazy<FailedConfirmationDao> = lazy {
      FailedConfirmationDaoImpl(this)
  }

  private val _purchaseValidationDao: Lazy<PurchaseValidationDao> = lazy {
      PurchaseValidationDaoImpl(this)
  }

  private val _productInfoDao: Lazy<ProductInfoDao> = lazy {
      ProductInfoDaoImpl(this)
  }

  private val _purchaseRequestDao: Lazy<PurchaseRequestDao> = lazy {
      PurchaseRequestDaoImpl(this)
  }

  private val _purchaseAnalyticsDao: Lazy<PurchaseAnalyticsDao> = lazy {
      PurchaseAnalyticsDaoImpl(this)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
      val shadowTablesMap = mutableMapOf<String, String>()
      val viewTables = mutableMapOf<String, Set<String>>()
      // There are no shadow or view tables, so the tracker watches just the five tables listed
      // here in the order they are declared.
      return InvalidationTracker(this, shadowTablesMap, viewTables, "t1", "t2", "t3", "t5", "t4")
  }

  public override fun clearAllTables() {
      // This clears the same five tables that the invalidation tracker watches, so any table added
      // later has to appear in both lists.
      super.performClear(false, "t1", "t2", "t3", "t5", "t4")
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
      val _openDelegate = OpenDelegate(this)
      return _openDelegate
  }

  /**
   * The incoming specs map is not read, and the migrations are returned with Migration1 first and
   * then Migration2.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
      val _autoMigrations = mutableListOf<Migration>()
      _autoMigrations.add(Migration1())
      _autoMigrations.add(Migration2())
      return _autoMigrations
  }

  public override fun failedConfirmationDao(): FailedConfirmationDao = _failedConfirmationDao.value

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
      val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
      // Each DAO is registered with an empty list, which tells Room that none of them needs a type
      // converter.
      _typeConvertersMap.put(FailedConfirmationDao::class, emptyList())
      _typeConvertersMap.put(PurchaseValidationDao::class, emptyList())
      _typeConvertersMap.put(ProductInfoDao::class, emptyList())
      _typeConvertersMap.put(PurchaseRequestDao::class, emptyList())
      _typeConvertersMap.put(PurchaseAnalyticsDao::class, emptyList())
      return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
      // The empty set matches createAutoMigrations, which builds both migrations without looking
      // anything up in the specs map.
      val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
      return _autoMigrationSpecsSet
  }

  public override fun validationDao(): PurchaseValidationDao = _purchaseValidationDao.value

  public override fun productInfoDao(): ProductInfoDao = _productInfoDao.value

  public override fun purchaseRequestDao(): PurchaseRequestDao = _purchaseRequestDao.value

  public override fun purchaseAnalyticsDao(): PurchaseAnalyticsDao = _purchaseAnalyticsDao.value

  /**
   * This exposes RoomDatabase's internal tracker initialisation for a given SQLite connection.
   */
  fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}
