/*
 * Runs the offerwall screen as a small state machine over OfferwallViewModel.state. LoadingState
 * loads the configured URL, a finished page moves to ContentState, and a main-frame error moves to
 * ErrorState. OfferwallStateTask maps each state onto the visibility of the progress view, the
 * error view, the web view and the close button. The tasks are suspend lambdas bound to the
 * activity. JsBridge passes the page's request and close calls to callbacks such as
 * OnRequestCallback and OnCloseCallback, which post their work to the UI thread.
 */
package pellevan.saykit.billing

import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModel
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import org.json.JSONObject
import pellevan.saykit.R
import pellevan.saykit.feature.offerwall.OfferwallActivity

sealed interface OfferwallState

// A class, not an object, so that each reload emits again.
class LoadingState(val type: String) : OfferwallState
object ContentState : OfferwallState
object ErrorState : OfferwallState

class OfferwallViewModel : ViewModel() {
    val logger: Logger = ViewLogger()
    val loadingType: String = "offerwall"
    /**
     * Starts in the loading state, so the first collection by OfferwallLoadTask loads the page.
     */
    val state = MutableStateFlow<OfferwallState>(LoadingState(loadingType))
    /**
     * Refreshed from the page each time the content becomes visible.
     */
    var requestId: String? = null
}

/**
 * Asks the configured factory on every call instead of caching the view model here.
 */
private fun OfferwallActivity.viewModel(): OfferwallViewModel = Dependencies.billingConfig.value.createViewModel(this)

private fun OfferwallActivity.webView(): WebView = findViewById(R.id.sk_web_view)

class ReloadTask(private val activity: OfferwallActivity, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = activity.viewModel()
        // Setting loading from any state shows the progress view again and makes OfferwallLoadTask
        // reload the page.
        viewModel.state.value = LoadingState(viewModel.loadingType)
    }
}

// Loads the configured offerwall on every LoadingState; with no URL configured it shows the error.
class OfferwallLoadTask(private val activity: OfferwallActivity, completion: Continuation<Unit>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = activity.viewModel()
        // collect never returns on its own, so this task runs for the whole life of its scope.
        viewModel.state.collect { state ->
            if (state is LoadingState) {
                val url = ConfigHolder.config.runtime.offerwall_url
                if (url == null) viewModel.state.value = ErrorState else activity.webView().loadUrl(url)
            }
        }
    }
}

// Shows the views of each state; the native close button stands in while the page isn't shown.
class OfferwallStateTask(
    private val activity: OfferwallActivity,
    private val closeButton: View,
    private val errorContainer: View,
    private val progress: View,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val viewModel = activity.viewModel()
        val webView = activity.webView()
        // collectLatest cancels the previous block when a new state arrives, so a pending
        // fetchRequestId is abandoned once the state leaves ContentState.
        viewModel.state.collectLatest { state ->
            progress.visibility = if (state is LoadingState) View.VISIBLE else View.GONE
            errorContainer.visibility = if (state == ErrorState) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the web view laid out while a page is loading or
            // failing.
            webView.visibility = if (state == ContentState) View.VISIBLE else View.INVISIBLE
            closeButton.visibility = if (state == ContentState) View.GONE else View.VISIBLE
            if (state == ContentState) viewModel.requestId = OfferwallActivity.fetchRequestId(activity, webView)
        }
    }
}

class ScriptEvaluationTask(
    private val activity: OfferwallActivity,
    private val event: String,
    completion: Continuation<Unit>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // JSONObject.quote escapes the event into a JavaScript string literal, so quotes inside it
        // cannot break the script.
        activity.webView().evaluateJavascript("window.onEvent(${JSONObject.quote(event)})", null)
    }
}

// Resumes with the script's string result; a page without a value, or a closed screen, gives null.
class EvaluateCallback(
    private val activity: OfferwallActivity,
    private val continuation: CancellableContinuation<String?>,
) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        if (continuation.isActive) {
            // WebView returns JSON-encoded results, so a JavaScript null arrives as "null" and a
            // string keeps its quotes; for example, "\"abc\"" resumes with abc. The isActive check
            // stops a second resume.
            continuation.resume(value?.takeUnless { it == "null" || activity.isDestroyed }?.removeSurrounding("\""))
        }
    }
}

class OnRequestCallback(private val activity: OfferwallActivity) : () -> Unit {
    /**
     * Posted to the UI thread because WebView calls JavascriptInterface methods on a background
     * thread.
     */
    override fun invoke() = activity.runOnUiThread { OfferwallActivity.loadOffer(activity) }
}

class OnCloseCallback(private val activity: OfferwallActivity) : () -> Unit {
    override fun invoke() = activity.runOnUiThread { activity.finish() }
}

// What the page calls as window.Android.
class JsBridge(private val onRequest: () -> Unit, private val onClose: () -> Unit) {
    /**
     * Only methods with this annotation are callable from the page.
     */
    @JavascriptInterface
    fun request() = onRequest()

    @JavascriptInterface
    fun close() = onClose()
}

class OfferwallWebViewClient(private val activity: OfferwallActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        // Only a page that finishes while still loading becomes content.
        val state = activity.viewModel().state
        // A failed load finishes too; it stays in the error state.
        if (state.value is LoadingState) state.value = ContentState
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Errors in subresources are ignored; only a failed main page shows the error.
        if (request.isForMainFrame) activity.viewModel().state.value = ErrorState
    }
}
