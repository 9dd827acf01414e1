/*
 * Keeps the app's process, and with it Cloud's listeners and forwarding, alive in the foreground
 * under an ongoing notification of its own.
 */
package com.rendador.whishsync

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent

class ForwardingService : Service() {
    override fun onCreate() {
        super.onCreate()
        Cloud.init(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(NotificationChannel(CHANNEL, "Payment forwarding", NotificationManager.IMPORTANCE_LOW))
        startForeground(NOTIFICATION_ID, Notification.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Whish Sync").setContentText("Forwarding payment alerts to PCs").setOngoing(true).build())
    }

    // Asks the system to start the service again after it is killed.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = START_STICKY

    override fun onBind(intent: Intent?) = null

    companion object {
        const val NOTIFICATION_ID = 4700
        private const val CHANNEL = "forwarding"
        fun start(c: Context) { c.startForegroundService(Intent(c, ForwardingService::class.java)) }
    }
}
