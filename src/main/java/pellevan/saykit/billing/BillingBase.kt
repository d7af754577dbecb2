/*
 * Builds and holds the billing library's shared objects. Dependencies stores the application
 * context from init and lazily creates the logger, a BillingConfig and a BillingManager, so init
 * must run before billingConfig is first read. BillingConfig assembles everything a billing store
 * needs: a supervised scope, preferences, a PurchaseStorage over the Room database, a BillingApi
 * built from the client factory, activity lifecycle tracking and account state. The store and
 * product storage are created lazily, since they take the config itself. BillingBase gives stores
 * shared access to these pieces, plus a common way to turn failures into reported error results
 * and to save purchases.
 */
package pellevan.saykit.billing

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import pellevan.saykit.feature.purchase.data.db.BillingDatabase
import pellevan.saykit.feature.purchase.data.db.model.DbPurchaseAnalytics

/**
 * The library's entry point: the host app (or a receiver that wakes the process) calls init with
 * its context; everything else is built on first use.
 */
object Dependencies {
    /**
     * Reading this before init has run throws UninitializedPropertyAccessException, which is what
     * the lazy billingConfig would hit.
     */
    private lateinit var context: Context

    fun init(ctx: Context) {
        // Only the application context is kept, so an activity or receiver passed in is not held
        // by this object.
        context = ctx.applicationContext
    }

    val logger: Lazy<Logger> = lazy { Logger() }
    /**
     * The config receives the same Logger instance exposed here, so Dependencies.logger and the
     * config log through one object.
     */
    val billingConfig: Lazy<BillingConfig> = lazy { BillingConfig(context, logger = logger.value) }
    internal val billingManager: Lazy<BillingManager> = lazy { BillingManager(billingConfig.value) }
}

/**
 * These three interfaces have no members and only give the components their types.
 */
interface BillingService
interface BillingStore
interface ProductStorage

/**
 * Everything a billing store reaches through one object; BillingConfig is the implementation.
 */
interface BillingComponents {
    val config: AppConfig
    val store: BillingStore
    val api: PurchaseApi
    val errorReporter: PurchaseStorage
    val productStorage: ProductStorage
    val logger: Logger
    val prefs: Prefs
    val scope: CoroutineScope
    val dispatchers: CoroutineContextProvider
}

// The only place a BillingClient is created.
fun defaultBillingClient(ctx: Context, listener: PurchasesUpdatedListener): BillingClient =
    BillingClient.newBuilder(ctx)
        .setListener(listener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

/**
 * Default arguments are evaluated when the config is constructed, so PurchaseVerification takes
 * play_public_key from ConfigHolder at that moment; a key set later is not seen by that default.
 */
class BillingConfig(
    ctx: Context,
    billingClientFactory: (Context, PurchasesUpdatedListener) -> BillingClient = ::defaultBillingClient,
    override val api: PurchaseApi = PurchaseApi(),
    override val logger: Logger = Logger(),
    override val dispatchers: CoroutineContextProvider = CoroutineContextProvider(),
    val verification: PurchaseVerification = PurchaseVerification(ConfigHolder.config.runtime.play_public_key),
    val purchaseTracker: PurchaseAnalyticsTracker = PurchaseAnalyticsTracker(logger),
    val timer: Timer = Timer(),
    database: BillingDatabase = Room.databaseBuilder(ctx, BillingDatabase::class.java, "pellevan_billing.db").build(),
) : BillingComponents {
    // A getter rather than a stored value, so each read sees whatever ConfigHolder.config
    // currently holds.
    override val config: AppConfig get() = ConfigHolder.config
    // The SupervisorJob keeps one failing child coroutine from cancelling the scope and its other
    // children.
    override val scope: CoroutineScope = CoroutineScope(SupervisorJob() + dispatchers.default)
    override val prefs: Prefs = Prefs(ctx)
    override val errorReporter: PurchaseStorage = PurchaseStorage(database, purchaseTracker, prefs)
    // By lazy defers creation until first read, after this config has been fully constructed,
    // since both objects receive this.
    override val store: BillingStore by lazy { BillingPurchaseHandler(this) }
    override val productStorage: ProductStorage by lazy { ReconfirmationHelper(this) }
    // The lambda binds ctx, and BillingApi calls it once with itself as the listener.
    val billingApi: BillingApi = BillingApi({ billingClientFactory(ctx, it) }, dispatchers.main)
    // The cast throws ClassCastException if the application context is not an Application.
    val appLifecycle: AppLifecycle = AppLifecycle(ctx.applicationContext as Application)
    val accountStore: AccountStore = AccountStore()

    // One view model per activity, shared by everything the activity starts.
    fun createViewModel(activity: ComponentActivity): OfferwallViewModel =
        ViewModelProvider(activity)[OfferwallViewModel::class.java]
}

/**
 * Passing other contexts changes the dispatchers used by the config's scope and by BillingApi's
 * launch call.
 */
class CoroutineContextProvider(
    val context: CoroutineContext = Dispatchers.IO,
    val default: CoroutineContext = Dispatchers.Default,
    val main: CoroutineContext = Dispatchers.Main,
)

/**
 * Every field is nullable and null by default, meaning the host has not set it.
 */
data class RuntimeConfig(
    val strict_verification_enabled: Boolean? = null,
    val offerwall_url: String? = null,
    val play_public_key: String? = null,
)

data class AppConfig(val runtime: RuntimeConfig = RuntimeConfig())

// Where the host app puts its settings.
object ConfigHolder {
    /**
     * BillingConfig reads this on each config access, and its verification default reads it once
     * at construction.
     */
    var config: AppConfig = AppConfig()
}

// True while any activity of the app is started, so each return to the foreground emits true.
class AppLifecycle(app: Application) : Application.ActivityLifecycleCallbacks {
    val pendingFlow = MutableStateFlow(false)
    /**
     * Counts activities between onActivityStarted and onActivityStopped.
     */
    private var started = 0

    init {
        // Only activities started after this registration are counted.
        app.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // With activity A started (1, true), opening B gives 2 and stays true, and stopping A
        // gives 1 and still true; StateFlow does not re-emit an equal value, so moving between
        // activities emits nothing.
        pendingFlow.value = ++started > 0
    }

    override fun onActivityStopped(activity: Activity) {
        // Leaving the app drops the count to 0 and emits false; the next start emits true again.
        pendingFlow.value = --started > 0
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}

class AccountStore {
    /**
     * Null until some code sets an account.
     */
    val accountFlow = MutableStateFlow<String?>(null)
}

class Timer {
    /**
     * Wall-clock time since the epoch in milliseconds, so it jumps whenever the device clock is
     * changed.
     */
    val currentDuration: Duration get() = System.currentTimeMillis().milliseconds
}

class Prefs(ctx: Context) {
    private val preferences = ctx.getSharedPreferences("pellevan_billing", Context.MODE_PRIVATE)

    /**
     * Reads as an empty set when the key has never been written; apply writes asynchronously, so
     * the getter on this object sees the new set right away.
     */
    var productIds: Set<String>
        get() = preferences.getStringSet("product_ids", null).orEmpty()
        set(value) = preferences.edit().putStringSet("product_ids", value).apply()
}

internal abstract class BillingBase(val components: BillingConfig) : BillingStore {
    var restoreOnConnect: Boolean = false
    var verificationEnabled: Boolean = true
    var isProductCheckEnabled: Boolean = true

    /**
     * These getters read from components on every access instead of copying the values.
     */
    val dispatchers: CoroutineContextProvider get() = components.dispatchers
    val timer: Timer get() = components.timer

    fun logger(): Logger = components.logger
    fun billingApi(): BillingApi = components.billingApi
    /**
     * The components field named errorReporter is the same PurchaseStorage that this returns.
     */
    fun purchaseStorage(): PurchaseStorage = components.errorReporter

    suspend fun prepare() {
        // Only makes sure the client is connected; the connect result is not returned.
        billingApi().connect()
    }

    /**
     * Logs the error, records it with the operation name and wraps it, so callers return the
     * failure as a value instead of throwing.
     */
    fun handleError(e: BillingError, method: String?, op: String?): PurchaseResult {
        logger().log("GoogleBilling", method, "error=$e operation=$op")
        purchaseStorage().reportError(e, op)
        return PurchaseResult(e)
    }

    // Runs block; a failure other than cancellation becomes a BillingError naming the action.
    suspend fun execute(actionName: String, logName: String, block: suspend () -> Result<PurchaseResult>): PurchaseResult =
        block().getOrElse {
            // Rethrowing keeps coroutine cancellation working; otherwise a cancelled caller would
            // get an error result and carry on. Only failures the block returns inside its Result
            // reach here, and anything the block throws propagates past this handler.
            if (it is CancellationException) throw it
            logger().log("GoogleBilling", actionName, throwable = it)
            // With actionName "consume" and a failure message "timeout", the error reads "consume,
            // exception: timeout" and is reported under logName.
            handleError(BillingError("$actionName, exception: ${it.message}"), actionName, logName)
        }

    fun savePurchase(
        product: ProductInfo,
        purchase: Purchase,
        placement: String? = null,
        source: String? = null,
        requestId: String? = null,
    ) {
        // The row is keyed by the purchase token and starts with tracked false.
        purchaseStorage().savePurchase(
            DbPurchaseAnalytics(purchase.purchaseToken, product.id, purchase.purchaseState, placement, source, requestId, false)
        )
    }
}
