/*
 * Tests two parts of the notification feature. Each notification receiver must log its broadcast
 * and set up the process-wide Dependencies with the application. applyWindowInsets must report the
 * larger of the system-bar and display-cutout top and bottom insets without consuming them. On a
 * view not yet attached, it must wait through a one-shot attach listener.
 */
package pellevan.saykit.feature.notification

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper.getMainLooper
import android.view.View
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import pellevan.saykit.billing.Dependencies
import pellevan.saykit.feature.notification.receiver.NotificationAlarmReceiver
import pellevan.saykit.feature.notification.receiver.NotificationSystemChangesReceiver
import pellevan.shared.internal.ApplyInsetsOnAttachListener
import pellevan.shared.util.applyWindowInsets

@RunWith(RobolectricTestRunner::class)
class ReceiversAndInsetsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun receiversLogAndBringUpDependencies() {
        // Dependencies is process-wide and an earlier test may have set it up, so its context is
        // cleared before each broadcast to see the receiver set it again.
        val context = Dependencies::class.java.getDeclaredField("context").apply { isAccessible = true }
        // Each intent is paired with the one log line its receiver must write; the system-changes
        // receiver logs the intent's action.
        listOf(
            Intent(app, NotificationAlarmReceiver::class.java) to "onReceive",
            Intent(Intent.ACTION_TIMEZONE_CHANGED).setClass(app, NotificationSystemChangesReceiver::class.java)
                to "onReceive: action=${Intent.ACTION_TIMEZONE_CHANGED}",
        ).forEach { (intent, line) ->
            context.set(null, null)
            ShadowLog.clear()
            app.sendBroadcast(intent)
            // Robolectric delivers the broadcast on the main looper, so idling it runs onReceive
            // before the checks.
            shadowOf(getMainLooper()).idle()
            // The log tag is the receiver's simple class name, taken from the explicit component
            // set on the intent.
            assertEquals(listOf(line), ShadowLog.getLogsForTag(intent.component!!.className.substringAfterLast('.')).map { it.msg })
            // The receiver set up Dependencies with the application context.
            assertSame(app, context.get(null))
        }
    }

    @Test
    fun insetsGiveCutoutOrBarsTopAndLargerBottomUnconsumed() {
        var got: Pair<Int, Int>? = null
        // The callback receives the chosen top and bottom in pixels, kept in got for each
        // dispatch.
        val view = View(app).apply { applyWindowInsets { top, bottom -> got = top to bottom } }
        fun insets(cutout: Insets) = WindowInsetsCompat.Builder()
            .setInsets(Type.systemBars(), Insets.of(0, 63, 0, 48))
            .setInsets(Type.displayCutout(), cutout).build()

        val withCutout = insets(Insets.of(0, 80, 0, 96))
        // The listener returns the insets it was given, so the dispatch result equals the input
        // and nothing is consumed.
        assertEquals(withCutout, ViewCompat.dispatchApplyWindowInsets(view, withCutout))
        // Cutout 80/96 is larger than bars 63/48 on both edges, so the cutout values win.
        assertEquals(80 to 96, got)
        ViewCompat.dispatchApplyWindowInsets(view, insets(Insets.NONE))
        // With no cutout the bar insets 63/48 are used.
        assertEquals(63 to 48, got)
    }

    @Test
    fun unattachedViewWaitsForAttachOnce() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity).apply { applyWindowInsets { _, _ -> } }
        // A view that is not attached registers exactly one ApplyInsetsOnAttachListener instead of
        // applying insets at once.
        assertTrue(shadowOf(view).onAttachStateChangeListeners.single() is ApplyInsetsOnAttachListener)
        activity.setContentView(view)
        shadowOf(getMainLooper()).idle()
        // After attaching, the listener has removed itself, so it runs only once.
        assertTrue(view.isAttachedToWindow && shadowOf(view).onAttachStateChangeListeners.isEmpty())
    }
}
