package com.rendador.whishsync

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureTest {
    private val listener = Robolectric.setupService(PaymentListener::class.java)

    @Test fun listenerQueuesOnlyThePaymentAppsAlerts() {
        val activity = launch()
        listener.onListenerConnected()
        assertTrue(Cloud.listenerConnected)
        listener.alert("com.other.app")
        listener.alert(PaymentListener.PAYMENT_APP)
        val queued = QueueWorker.queue(activity).all.values.map { JSONObject(it as String) }
        assertEquals(1, queued.size)
        assertEquals("Payment received|USD 10.00 from Sami|1000", queued[0].run { "${getString("title")}|${getString("text")}|${getLong("time")}" })
        listener.onListenerDisconnected()
        assertFalse(Cloud.listenerConnected)
    }
}
