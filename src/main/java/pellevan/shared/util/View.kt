/*
 * Reduces window insets to one top value and one bottom value for a callback. It also makes sure
 * the listener runs for views that are not attached yet.
 */
package pellevan.shared.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.max
import pellevan.shared.internal.ApplyInsetsOnAttachListener

private fun dispatchInsets(
    callback: (Int, Int) -> Unit,
    view: View,
    windowInsets: WindowInsetsCompat
): WindowInsetsCompat {
    val systemInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
    val cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
    // A zero cutout top falls back to the system bars' top; e.g. cutout 80 and bars 63 gives 80.
    val topInset = cutoutInsets.top.takeIf { it > 0 } ?: systemInsets.top
    // For example, bars 48 and cutout 0 give a bottom inset of 48.
    val bottomInset = max(systemInsets.bottom, cutoutInsets.bottom)

    callback.invoke(topInset, bottomInset)
    // Returned unconsumed, so the view's children still receive these insets.
    return windowInsets
}

/**
 * Registers a callback which is invoked every time window insets are applied to the view.
 *
 * @param callback receives the top inset (the display cutout's if it has one, else the system
 *   bars') and the larger of the system bars' and display cutout's bottom insets.
 */
fun View.applyWindowInsets(callback: (top: Int, bottom: Int) -> Unit) {
    // Replaces any insets listener previously set on this view.
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
        dispatchInsets(callback, view, windowInsets)
    }

    // An attached view gets insets at once. A detached one defers the request to
    // ApplyInsetsOnAttachListener, which watches and targets this same view.
    when (isAttachedToWindow) {
        true -> ViewCompat.requestApplyInsets(this)
        false -> addOnAttachStateChangeListener(ApplyInsetsOnAttachListener(this, this) )
    }
}
