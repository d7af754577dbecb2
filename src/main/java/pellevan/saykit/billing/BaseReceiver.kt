/*
 * Gives subclasses a receiver whose onReceive passes the woken process's context to
 * Dependencies.init, so later library calls find a context set.
 */
package pellevan.saykit.billing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// Brings the library up for the process that a broadcast woke.
open class BaseReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Dependencies.init(context)
    }
}
