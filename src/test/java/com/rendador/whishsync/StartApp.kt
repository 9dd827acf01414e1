/*
 * The README's start command: opens MainActivity as Android's launcher does (create, start,
 * resume) and prints what the screen shows. Its name keeps it out of the plain test run.
 */
package com.rendador.whishsync

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        println("Status: " + activity.findViewById<TextView>(R.id.status).text)
        for (id in listOf(R.id.apiKey, R.id.url, R.id.project, R.id.business, R.id.appId, R.id.manifest))
            activity.findViewById<EditText>(id).let { println("${it.hint}: ${it.text}") }
    }
}
