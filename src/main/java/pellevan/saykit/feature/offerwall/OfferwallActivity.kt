/*
 * Shows the offerwall page in a WebView and drives it with coroutine tasks. onCreate builds the
 * view model from BillingConfig and sets it to a loading state. It then configures the WebView,
 * exposes a JsBridge to page scripts under the name "Android", and launches a load task and a
 * state task that receives the close button, error container and progress views. The companion
 * functions reach the activity's private scope so that other code can start a reload, evaluate an
 * event script or read the page's request id. onDestroy cancels that scope before it tears down
 * the WebView.
 */
package pellevan.saykit.feature.offerwall

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import pellevan.saykit.R
import pellevan.saykit.billing.BillingConfig
import pellevan.saykit.billing.Dependencies
import pellevan.saykit.billing.EvaluateCallback
import pellevan.saykit.billing.JsBridge
import pellevan.saykit.billing.LoadingState
import pellevan.saykit.billing.OfferwallLoadTask
import pellevan.saykit.billing.OfferwallStateTask
import pellevan.saykit.billing.OfferwallViewModel
import pellevan.saykit.billing.OfferwallWebViewClient
import pellevan.saykit.billing.OnCloseCallback
import pellevan.saykit.billing.OnRequestCallback
import pellevan.saykit.billing.ReloadTask
import pellevan.saykit.billing.ScriptEvaluationTask
import pellevan.saykit.billing.ViewLogger
import pellevan.shared.util.BackPressedCallback

class OfferwallActivity : ComponentActivity() {
    /**
     * All four lateinit fields are assigned in onCreate, and reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: OfferwallViewModel
    /**
     * The activity owns this scope: it is created in onCreate and cancelled in onDestroy, and
     * every task launched here or through the companion functions runs in it.
     */
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var backPressedCallback: BackPressedCallback
    private lateinit var webView: WebView

    /**
     * Back presses are handed to the callback built in onCreate, whose block launches a ReloadTask
     * rather than finishing the activity.
     */
    override fun onBackPressed() {
        backPressedCallback.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sk_offerwall)

        val billingConfig: BillingConfig = Dependencies.billingConfig.value
        viewModel = billingConfig.createViewModel(this)
        // All tasks run on the configured main dispatcher.
        coroutineScope = CoroutineScope(billingConfig.dispatchers.main)

        (viewModel.logger as ViewLogger).log("[OfferwallViewModel][reload]")

        viewModel.state.value = LoadingState(viewModel.loadingType)

        backPressedCallback = BackPressedCallback(this) {
            coroutineScope.launch(block = ReloadTask(this@OfferwallActivity, null))
        }

        val closeButton: View = findViewById(R.id.sk_close_button)
        val errorContainer: View = findViewById(R.id.sk_error_container)
        val reloadButton: View = findViewById(R.id.sk_reload_button)
        val progress: View = findViewById(R.id.sk_progress)

        closeButton.setOnClickListener {
            finish()
        }

        reloadButton.setOnClickListener {
            (viewModel.logger as ViewLogger).log("[OfferwallViewModel][reload]")
            // The reload button repeats the same log line and state change that onCreate performs
            // at startup.
            viewModel.state.value = LoadingState(viewModel.loadingType)
        }

        webView = findViewById(R.id.sk_web_view)
        webView.apply {
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
        }

        webView.settings.apply {
            allowFileAccess = false
            // LOAD_NO_CACHE makes the page come from the network on every load instead of from the
            // WebView cache.
            cacheMode = WebSettings.LOAD_NO_CACHE
            databaseEnabled = false
            domStorageEnabled = false
            javaScriptEnabled = true
            loadsImagesAutomatically = true
            pluginState = WebSettings.PluginState.OFF
            saveFormData = false
            savePassword = false

            setGeolocationEnabled(false)
            setRenderPriority(WebSettings.RenderPriority.HIGH)
        }

        webView.webViewClient = OfferwallWebViewClient(this)

        val jsBridge = JsBridge(
            OnRequestCallback(this),
            OnCloseCallback(this),
        )
        // Page scripts reach the bridge under this name, and onDestroy removes it by the same
        // string, so the two strings have to match.
        webView.addJavascriptInterface(jsBridge, "Android")

        coroutineScope.launch(block = OfferwallLoadTask(this, null))

        // Loading and state handling run as separate coroutines in the same scope, so the single
        // cancel in onDestroy stops both of them.
        coroutineScope.launch(
            block = OfferwallStateTask(this, closeButton, errorContainer, progress, null)
        )
    }

    override fun onDestroy() {
        // The scope is cancelled first, so no task resumes and touches the WebView after it is
        // destroyed below.
        coroutineScope.cancel()

        webView.removeJavascriptInterface("Android")

        webView.stopLoading()
        webView.destroy()

        super.onDestroy()
    }

    companion object {
        // Reads the request id that the loaded page exposes on its window object.
        @JvmStatic
        suspend fun fetchRequestId(
            activity: OfferwallActivity,
            webView: WebView,
        ): String? = suspendCancellableCoroutine { cont ->
            webView.evaluateJavascript("window.request_id", EvaluateCallback(activity, cont))
        }

        @JvmStatic
        fun loadOffer(activity: OfferwallActivity) {
            // This launches the same ReloadTask as the back-press handler, but callers outside the
            // activity can reach it.
            activity.coroutineScope.launch(block = ReloadTask(activity, null))
        }

        @JvmStatic
        fun sendEvent(activity: OfferwallActivity, event: String) {
            // Like loadOffer, this launches into the activity's scope, so after onDestroy the
            // scope is already cancelled and the ScriptEvaluationTask never starts.
            activity.coroutineScope.launch(block = ScriptEvaluationTask(activity, event, null))
        }
    }
}
