/*
 * Shows an ongoing high-importance warning while forwarding is impaired, and removes it once the
 * problem clears. Every refresh is posted to the main looper, so the pending, pendingReason and
 * displayedReason fields are touched from one thread only. A new reason is shown only if it still
 * holds after a 10-second delay, which hides brief disconnects. A cleared reason cancels the timer
 * and the notification at once.
 */
package com.rendador.whishsync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

object ConnectionWarning {
    const val NOTIFICATION_ID = 4701
    private const val CHANNEL = "forwarding_connection"
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These fields track the delayed post, the reason it is waiting to show and the reason
     * currently in the notification. Comparing against them prevents duplicate timers and reposts.
     */
    private var pending: Runnable? = null
    private var pendingReason: String? = null
    private var displayedReason: String? = null

    fun refresh(context: Context) {
        val app = context.applicationContext
        handler.post {
        val reason = ForwardingHealth.warning(Cloud.ready && Cloud.auth.currentUser != null, Cloud.networkConnected, Cloud.listenerConnected, Cloud.syncFailed)
        val manager = app.getSystemService(NotificationManager::class.java)
        // No problem remains, so the timer is dropped, the notification is cancelled and the state
        // is reset. A later problem then starts again from a fresh, alerting notification.
        if (reason == null) {
            pending?.let(handler::removeCallbacks); pending = null; pendingReason = null
            manager.cancel(NOTIFICATION_ID); displayedReason = null; return@post
        }
        // If this reason is already shown or already waiting, nothing changes, so repeated
        // refreshes do not restart the 10-second timer.
        if (reason == displayedReason || reason == pendingReason) return@post
        // A different reason replaces the waiting one, and its own full delay starts over.
        pending?.let(handler::removeCallbacks)
        pendingReason = reason
        pending = Runnable {
            pending = null
            pendingReason = null
            val current = ForwardingHealth.warning(
                Cloud.ready && Cloud.auth.currentUser != null,
                Cloud.networkConnected,
                Cloud.listenerConnected,
                Cloud.syncFailed
            )
            // The state changed during the delay. Running refresh again either clears the warning
            // or schedules the new reason with a new delay.
            if (current != reason) {
                refresh(app)
                return@Runnable
            }
            // Without notification permission on API 33+, nothing is posted and displayedReason
            // stays as it was.
            if (Build.VERSION.SDK_INT >= 33 && app.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) return@Runnable
            // Creating a channel that already exists only updates its name and description, so
            // calling this on every post is harmless.
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Forwarding connection warnings",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Warns when payment forwarding is disconnected or unavailable"
                }
            )
            // The request codes differ (NOTIFICATION_ID, +1, +2), so these PendingIntents never
            // replace one another.
            val open = PendingIntent.getActivity(app, NOTIFICATION_ID, Intent(app, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            val listenerComponent = ComponentName(app, PaymentListener::class.java)
            // Before API 27, listener access is found by splitting the secure setting's
            // colon-separated list of flattened component names.
            val hasListenerAccess = if (Build.VERSION.SDK_INT >= 27) {
                manager.isNotificationListenerAccessGranted(listenerComponent)
            } else {
                Settings.Secure.getString(app.contentResolver, "enabled_notification_listeners")
                    ?.split(':')?.any { ComponentName.unflattenFromString(it) == listenerComponent } == true
            }
            // With listener access, Connect triggers the reconnect broadcast. Without it, Connect
            // opens the listener-access settings screen.
            val connectAction = if (hasListenerAccess) {
                PendingIntent.getBroadcast(
                    app,
                    NOTIFICATION_ID + 1,
                    Intent(app, ConnectReceiver::class.java).setAction(ConnectReceiver.ACTION),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getActivity(
                    app,
                    NOTIFICATION_ID + 2,
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            // setOnlyAlertOnce is set when a reason is already shown, so replacing it with another
            // reason updates the text silently. The first warning still alerts.
            val notification = Notification.Builder(app, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Whish Sync — forwarding disconnected").setContentText(reason)
                .setStyle(Notification.BigTextStyle().bigText(reason)).setContentIntent(open)
                .setOngoing(true).setAutoCancel(false)
                .addAction(Notification.Action.Builder(null, "Connect", connectAction).build())
                .setOnlyAlertOnce(displayedReason != null).build()
            manager.notify(NOTIFICATION_ID, notification)
            displayedReason = reason
        }
            // The warning appears only if the reason lasts 10,000 ms. For example, a 5-second
            // outage never shows.
            handler.postDelayed(pending!!, 10_000)
        }
    }
}
