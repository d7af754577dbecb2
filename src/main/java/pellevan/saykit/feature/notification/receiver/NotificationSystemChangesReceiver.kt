/*
 * Handles a broadcast by logging it together with its intent action, using the logger from
 * Dependencies, and then passing the context and intent on to BaseReceiver.
 */
package pellevan.saykit.feature.notification.receiver

import android.content.Context
import android.content.Intent
import pellevan.saykit.billing.BaseReceiver
import pellevan.saykit.billing.BillingLogger
import pellevan.saykit.billing.Dependencies
import pellevan.saykit.billing.Logger

class NotificationSystemChangesReceiver : BaseReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val logger: Logger = Dependencies.logger.value
        // A broadcast without an action logs the text "action=null", because a null value in a
        // string template prints as null.
        BillingLogger.log(logger, "NotificationSystemChangesReceiver", "onReceive", "action=${intent.action}")

        super.onReceive(context, intent)
    }
}
