/*
 * Registers a back callback that is enabled from the start and tied to the activity as lifecycle
 * owner, so the dispatcher drops it when the activity is destroyed.
 */
package pellevan.shared.util

import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

// Sends the activity's back presses to onBack.
class BackPressedCallback(activity: ComponentActivity, private val onBack: () -> Unit) : OnBackPressedCallback(true) {
    init {
        activity.onBackPressedDispatcher.addCallback(activity, this)
    }

    override fun handleOnBackPressed() = onBack()

    /**
     * Lets code run the same back action directly, without going through the dispatcher.
     */
    fun onBackPressed() = onBack()
}
