package com.rendador.whishsync

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WarningTest {
    @Test fun lastingProblemWarnsAndConnectReconnects() {
        val app = RuntimeEnvironment.getApplication()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(manager).setNotificationListenerAccessGranted(ComponentName(app, PaymentListener::class.java), true)
        val activity = launch()
        // Signed in while the listener is not connected: a problem that lasts.
        activity.signIn()
        member("sender")
        assertEquals(ForwardingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        settle(7)
        assertNull(shadowOf(manager).getNotification(ConnectionWarning.NOTIFICATION_ID))
        settle(2)
        val warning = shadowOf(manager).getNotification(ConnectionWarning.NOTIFICATION_ID)!!
        assertEquals(ForwardingHealth.warning(true, true, false, false), warning.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Connect", warning.actions[0].title)

        shadowOf(app).clearStartedServices()
        val rebinds = ShadowNotificationListenerService.getRebindRequestCount()
        warning.actions[0].actionIntent.send()
        settle(2)
        assertEquals("Reconnecting… Internet and notification access are required.", ShadowToast.getTextOfLatestToast())
        assertEquals(ForwardingService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount())
        // goOnline read the connection again, and the enqueue did not time out.
        assertEquals("Firebase connected", Cloud.status)
        val service = Robolectric.setupService(ForwardingService::class.java)
        assertEquals(ForwardingService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)

        Robolectric.setupService(PaymentListener::class.java).onListenerConnected()
        settle()
        assertNull(shadowOf(manager).getNotification(ConnectionWarning.NOTIFICATION_ID))
        activity.click(R.id.signOut)
        app.sendBroadcast(Intent(app, ConnectReceiver::class.java).setAction(ConnectReceiver.ACTION))
        settle()
        assertEquals("Open Whish Sync and sign in to connect.", ShadowToast.getTextOfLatestToast())
    }
}
