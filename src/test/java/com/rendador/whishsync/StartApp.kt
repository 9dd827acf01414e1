/*
 * The README's start command: opens MainActivity as Android's launcher does (create, start,
 * resume) and prints what the screen shows. Its name keeps it out of the plain test run.
 */
package com.rendador.whishsync

import android.widget.EditText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val activity = launch()
        println("Status: " + activity.status)
        for (id in listOf(R.id.apiKey, R.id.url, R.id.project, R.id.business, R.id.appId, R.id.manifest))
            activity.findViewById<EditText>(id)!!.let { println("${it.hint}: ${it.text}") }
    }
}
