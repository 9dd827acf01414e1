/*
 * Turns the four forwarding flags into one warning message, or null when nothing needs showing.
 * Being signed out produces no warning.
 */
package com.rendador.whishsync

object ForwardingHealth {
    /**
     * The checks run in order and the first failure wins. For example, disconnected with
     * syncFailed also true returns the Firebase disconnect text.
     */
    fun warning(
        signedIn: Boolean,
        connected: Boolean,
        listenerConnected: Boolean,
        syncFailed: Boolean
    ): String? = when {
        !signedIn -> null
        !connected -> "Disconnected from Firebase. Payment alerts cannot be sent to PCs now. Captured alerts are queued and retried after reconnection."
        !listenerConnected -> "Notification access is disconnected. New payment alerts cannot be captured or sent to PCs. Open Whish Sync and enable notification access."
        syncFailed -> "Forwarding is unavailable. Payment alerts may not reach PCs. Open Whish Sync and check connection and device authorization."
        else -> null
    }
}
