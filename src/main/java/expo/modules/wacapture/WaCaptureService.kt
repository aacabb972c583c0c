/*
 * Passes every posted notification, from any app, straight to WaCapture.handle with the
 * application context; the listener itself filters nothing.
 */
package expo.modules.wacapture

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

/** The notification listener that Android binds once the user grants Notification Access. */
class WaCaptureService : NotificationListenerService() {
  override fun onNotificationPosted(sbn: StatusBarNotification) {
    WaCapture.handle(applicationContext, sbn)
  }
}
