/*
 * Turns each notification of the payment app into an event queued on the phone, then asks
 * QueueWorker to forward it. It runs without the screen, so it starts Cloud itself, and it reports
 * its own connection through Cloud.listenerConnected.
 */
package com.rendador.whishsync

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

class PaymentListener : NotificationListenerService() {
    override fun onListenerConnected() {
        Cloud.init(this); Cloud.listenerConnected = true; ConnectionWarning.refresh(this)
    }

    override fun onListenerDisconnected() {
        Cloud.listenerConnected = false; ConnectionWarning.refresh(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (sbn.packageName != PAYMENT_APP) return
        val extras = sbn.notification.extras
        val event = JSONObject().put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()).put("time", sbn.postTime)
        // The notification key with the post time keeps every alert, even one that updates an
        // earlier notification, under a key of its own. commit, so the worker finds it.
        QueueWorker.queue(this).edit().putString("${sbn.postTime}|${sbn.key}", event.toString()).commit()
        QueueWorker.enqueue(this)
    }

    companion object {
        const val PAYMENT_APP = "com.whish.money"
    }
}
