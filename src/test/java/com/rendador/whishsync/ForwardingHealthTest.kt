package com.rendador.whishsync

import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ForwardingHealthTest {
    @Test fun firstFailingCheckWins() {
        assertNull(ForwardingHealth.warning(false, false, false, true))
        assertTrue(ForwardingHealth.warning(true, false, false, true)!!.startsWith("Disconnected from Firebase."))
        assertTrue(ForwardingHealth.warning(true, true, false, true)!!.startsWith("Notification access is disconnected."))
        assertTrue(ForwardingHealth.warning(true, true, true, true)!!.startsWith("Forwarding is unavailable."))
        assertNull(ForwardingHealth.warning(true, true, true, false))
    }
}
