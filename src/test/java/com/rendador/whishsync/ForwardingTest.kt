package com.rendador.whishsync

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForwardingTest {
    private val listener = Robolectric.setupService(PaymentListener::class.java)

    @Test fun queuedWhileSignedOutIsSentOnceAuthorized() {
        val activity = launch()
        listener.alert(PaymentListener.PAYMENT_APP)
        settle(100, ::forwardingDone)
        assertEquals(1, QueueWorker.queue(activity).all.size)
        activity.signIn()
        member("sender")
        settle(100) { QueueWorker.queue(activity).all.isEmpty() }
        var events: Map<*, *>? = null
        Cloud.db.getReference("businesses/main/events").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { events = snapshot.value as Map<*, *>? }
            override fun onCancelled(error: DatabaseError) {}
        })
        settle()
        assertEquals(listOf(mapOf("title" to "Payment received", "text" to "USD 10.00 from Sami", "time" to 1_000L)), events?.values?.toList())
        assertTrue(QueueWorker.queue(activity).all.isEmpty())
    }
}
