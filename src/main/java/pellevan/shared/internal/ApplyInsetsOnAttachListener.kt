/*
 * Defers an insets request until a view is attached, for views that applyWindowInsets finds
 * outside a window.
 */
package pellevan.shared.internal

import android.view.View
import androidx.core.view.ViewCompat

// Requests insets for target once view is attached, then removes itself.
class ApplyInsetsOnAttachListener(private val view: View, private val target: View) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Removed before the request, so later reattachments do not request insets again.
        view.removeOnAttachStateChangeListener(this)
        ViewCompat.requestApplyInsets(target)
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
