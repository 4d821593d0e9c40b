/*
 * Handles incoming FCM data messages. It shows notifications for some of them, and restarts the
 * door lock service when a message reports that a key was removed, deleted or expired. The
 * notification text is chosen by bodyLocKey and bodyLocArgs in the data payload. The restart is
 * chosen by the separate "action" field, so one message can both notify and restart.
 */
package kr.co.weltalor.home2

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kr.co.fenvalix.doorlock.Logger
import kr.co.fenvalix.doorlock.service.DoorLockServiceManager
import kr.co.weltalor.home2.activity.SplashActivity
import kr.co.weltalor.home2.oval.R

class HomeFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        /**
         * An action value restarts the service only on an exact, case-sensitive match against one
         * of these strings.
         */
        private val restartActions = listOf(
                "familykey_removed",
                "familykey_deleted",
                "peer_familykey_deleted",
                "peer_familykey_removed",
                "familykey_user_deleted",
                "guestkey_deleted",
                "peer_guestkey_deleted",
                "guestkey_expired"
        )
    }

    override fun onNewToken(token: String?) {
        super.onNewToken(token)

        Logger.info(Logger.Level.USER, "FCM : Refreshed token = $token")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        super.onMessageReceived(remoteMessage)

        // A null message is ignored entirely.
        if (remoteMessage != null) {
            Logger.debug(Logger.Level.USER, "FCM : From = ${remoteMessage.from}, data = ${remoteMessage.data}")
            val data = remoteMessage.data.toMap()

            val bodyLocKey = data["bodyLocKey"]

            // "new_message" shows a generic notice. "door_opened" needs bodyLocArgs as the door
            // name and shows nothing without it. Any other key shows no notification.
            if (bodyLocKey == "new_message") {
                showNotification(getString(R.string.noti_newnotice))
            } else if (bodyLocKey == "door_opened") {
                val doorName = data["bodyLocArgs"]
                if (doorName != null) {
                    showNotification(getString(R.string.noti_door_open, doorName))
                }
            }

            val action = data["action"]
            if (action != null && restartActions.contains(action)) {
                Logger.info(Logger.Level.USER, "FCM : Restart $action")
                DoorLockServiceManager.restart(this)
            }
        }
    }

    private fun showNotification(content: String) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that opens SplashActivity.
        val pendingIntent = PendingIntent.getActivity(this, 0,
                Intent(this, SplashActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)

        // The id is epoch seconds cut to an Int, for example 1234567890123 ms becomes 1234567890.
        // Two notifications posted in the same second share an id, so the later one replaces the
        // earlier.
        val pushId = (System.currentTimeMillis() / 1000).toInt()
        // setDefaults(-1) is DEFAULT_ALL. From API 26 the "Service" channel's own settings decide
        // sound and vibration instead.
        val notification = NotificationCompat.Builder(this, "Service")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setDefaults(-1)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setAutoCancel(true)
                .build()
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(pushId, notification)
    }
}
