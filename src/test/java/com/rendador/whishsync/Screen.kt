/*
 * Test helpers: start the app as the launcher does, on a validated network as a phone's is (the
 * network constraint of WorkManager asks for it), and drive its screen.
 */
package com.rendador.whishsync

import android.app.Notification
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

fun launch(): MainActivity {
    val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle() }
}

/** Lets the clock run a second at a time, while background threads work, until the condition holds. */
fun settle(seconds: Int = 1, until: () -> Boolean = { false }) {
    repeat(seconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); if (until()) return; Thread.sleep(50) }
}

fun forwardingDone() = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("forward").get().all { it.state.isFinished }

fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
fun MainActivity.click(id: Int) { findViewById<View>(id)!!.performClick(); settle() }
val MainActivity.status get() = findViewById<TextView>(R.id.status)!!.text.toString()

fun MainActivity.signIn(email: String = "owner@shop.test", password: String = "secret") {
    type(R.id.email, email); type(R.id.password, password); click(R.id.signIn)
}

/** Writes the signed-in user's member node as the business owner would. */
fun member(role: String) {
    Cloud.db.getReference("businesses/main/members/${Cloud.auth.currentUser!!.uid}").setValue(mapOf("enabled" to true, "role" to role))
    settle()
}

/** Posts, as the app with that package would, a payment alert at time 1000. */
fun PaymentListener.alert(pkg: String) = onNotificationPosted(StatusBarNotification(pkg, pkg, 7, null, 0, 0,
    Notification.Builder(this, "alerts").setContentTitle("Payment received").setContentText("USD 10.00 from Sami").build(),
    Process.myUserHandle(), null, 1_000L))
