/*
 * Tests OfferwallActivity with Robolectric's WebView shadow. Each test sets the offerwall URL in
 * the global config and launches the activity. Page-finish, error and callback events are then
 * fired on the WebViewClient by hand. The checks cover which of progress, web view, error and
 * close views are shown, when the page reloads, the "Android" JsBridge, the request_id read, event
 * delivery and cleanup on destroy.
 */
package pellevan.saykit.feature.offerwall

import android.net.Uri
import android.os.Looper.getMainLooper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.R
import pellevan.saykit.billing.AppConfig
import pellevan.saykit.billing.ConfigHolder
import pellevan.saykit.billing.Dependencies
import pellevan.saykit.billing.JsBridge
import pellevan.saykit.billing.RuntimeConfig

private const val URL = "http://localhost/offerwall"

@RunWith(RobolectricTestRunner::class)
class OfferwallActivityTest {
    /**
     * ConfigHolder.config is global, so the URL set by launch is reset after each test.
     */
    @After fun tearDown() { ConfigHolder.config = AppConfig() }

    private fun idle() = shadowOf(getMainLooper()).idle()
    /**
     * Dependencies is set up before the activity is built, since the activity reads billingConfig
     * from it.
     */
    private fun launch(url: String?) = run {
        Dependencies.init(RuntimeEnvironment.getApplication())
        ConfigHolder.config = AppConfig(RuntimeConfig(offerwall_url = url))
        Robolectric.buildActivity(OfferwallActivity::class.java).setup()
    }
    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both count as hidden.
     */
    private fun OfferwallActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private val OfferwallActivity.web get() = findViewById<WebView>(R.id.sk_web_view)

    // A load after the about:blank mark sets lastLoadedUrl back to URL.
    private fun OfferwallActivity.reloadsOn(action: () -> Unit): Boolean {
        web.loadUrl("about:blank"); action(); idle()
        return shadowOf(web).lastLoadedUrl == URL && shown(R.id.sk_progress)
    }

    /**
     * Calls the client's onReceivedError directly with a host-lookup error for URL, then idles so
     * the view changes it posts have run.
     */
    private fun OfferwallActivity.error(mainFrame: Boolean) = shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
        override fun getUrl() = Uri.parse(URL)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }, object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "offline"
    }).also { idle() }

    @Test
    fun loadsShowsContentThenErrorReloadsAndCloses() {
        val controller = launch(URL)
        val a = controller.get()
        val web = shadowOf(a.web)
        // While loading, the progress and close views are shown and the web view is hidden.
        assertTrue(a.shown(R.id.sk_progress) && !a.shown(R.id.sk_web_view) && a.shown(R.id.sk_close_button))
        assertEquals(URL, web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is JsBridge)

        web.webViewClient.onPageFinished(a.web, URL)
        idle()
        assertTrue(a.shown(R.id.sk_web_view) && !a.shown(R.id.sk_progress) && !a.shown(R.id.sk_close_button))
        // After the page finishes, the activity reads window.request_id from the page.
        assertEquals("window.request_id", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"req-1\"")
        idle()
        assertEquals("req-1", Dependencies.billingConfig.value.createViewModel(a).requestId)

        // Only a main-frame error shows the error, and the load's finish keeps it.
        a.error(mainFrame = false)
        // A subresource error leaves the page shown.
        assertTrue(a.shown(R.id.sk_web_view))
        a.error(mainFrame = true)
        web.webViewClient.onPageFinished(a.web, URL)
        idle()
        // After a main-frame error, the page finishing does not hide the error or show the web
        // view again.
        assertTrue(a.shown(R.id.sk_error_container) && a.shown(R.id.sk_close_button) && !a.shown(R.id.sk_web_view))

        ShadowLog.clear()
        assertTrue(a.reloadsOn { a.findViewById<View>(R.id.sk_reload_button).performClick() })
        // The reload is logged under the "Offerwall" tag.
        assertEquals(listOf("[OfferwallViewModel][reload]"), ShadowLog.getLogsForTag("Offerwall").map { it.msg })

        a.findViewById<View>(R.id.sk_close_button).performClick()
        assertTrue(a.isFinishing)
        controller.destroy()
        // Destroying the activity removes the "Android" interface and destroys the WebView.
        assertTrue(web.getJavascriptInterface("Android") == null && web.wasDestroyCalled())
    }

    @Test
    fun backPressAndPageRequestReloadAndEventsReachPage() {
        val a = launch(URL).get()
        val bridge = shadowOf(a.web).getJavascriptInterface("Android") as JsBridge
        // Back press reloads the page rather than finishing the activity.
        assertTrue(a.reloadsOn { a.onBackPressed() })
        assertFalse(a.isFinishing)
        assertTrue(a.reloadsOn { bridge.request() })

        OfferwallActivity.sendEvent(a, "paid \"x\"")
        idle()
        // The event is passed as a JavaScript string literal, so its inner quotes arrive escaped
        // as \".
        assertEquals("window.onEvent(\"paid \\\"x\\\"\")", shadowOf(a.web).lastEvaluatedJavascript)
        bridge.close()
        // The page's close call through the bridge finishes the activity.
        assertTrue(a.isFinishing)
    }

    @Test
    fun noUrlShowsError() {
        // With no URL the activity shows the error and close views at once and never shows
        // progress.
        val a = launch(null).get()
        assertTrue(a.shown(R.id.sk_error_container) && a.shown(R.id.sk_close_button) && !a.shown(R.id.sk_progress))
    }
}
