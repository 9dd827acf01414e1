/*
 * Handles the Connect action from the warning notification. When signed in, it forces the database
 * online, restarts forwarding, asks the system to rebind the notification listener and waits
 * briefly for queue work to be scheduled. Otherwise it only prompts the user to sign in.
 */
package com.rendador.whishsync

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.widget.Toast
import java.util.concurrent.TimeUnit

class ConnectReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are ignored.
        if (intent.action != ACTION) return
        val app = context.applicationContext
        if (Cloud.ready && Cloud.auth.currentUser != null) {
            Cloud.db.goOnline()
            ForwardingService.start(app)
            NotificationListenerService.requestRebind(ComponentName(app, PaymentListener::class.java))
            Toast.makeText(app, "Reconnecting… Internet and notification access are required.", Toast.LENGTH_LONG).show()
            // goAsync keeps the broadcast alive while a background thread waits up to 8 seconds
            // for the enqueue result. finish must always run, which is why it sits in finally.
            val pending = goAsync()
            Thread {
                try {
                QueueWorker.enqueue(app).result.get(8, TimeUnit.SECONDS)
            } catch (_: Exception) {
                // A timeout or scheduling failure is shown to the user through status on the next
                // warning refresh.
                Cloud.status = "Reconnect scheduling unavailable — open Whish Sync"
            } finally {
                ConnectionWarning.refresh(app)
                pending.finish()
            }
        }.start()
            return
        }
        Toast.makeText(app, "Open Whish Sync and sign in to connect.", Toast.LENGTH_LONG).show()
    }

    companion object {
        const val ACTION = "com.rendador.whishsync.CONNECT"
    }
}
