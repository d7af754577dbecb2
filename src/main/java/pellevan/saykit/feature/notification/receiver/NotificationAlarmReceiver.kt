/*
 * Handles a broadcast by writing an onReceive entry through BillingLogger, using the logger taken
 * from Dependencies, and then passing the same context and intent on to BaseReceiver's handling.
 */
package pellevan.saykit.feature.notification.receiver

import android.content.Context
import android.content.Intent
import pellevan.saykit.billing.BaseReceiver
import pellevan.saykit.billing.BillingLogger
import pellevan.saykit.billing.Dependencies
import pellevan.saykit.billing.Logger

class NotificationAlarmReceiver : BaseReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val logger: Logger = Dependencies.logger.value
        BillingLogger.log(logger, "NotificationAlarmReceiver", "onReceive", null)

        // The log entry is written before the base handling, so it is recorded even if that
        // handling throws.
        super.onReceive(context, intent)
    }
}
