/*
 * Gives WorkManager its configuration, so it starts on its first use in whichever part of the app
 * runs first: the screen, the listener, the service or the receiver.
 */
package com.rendador.whishsync

import android.app.Application
import androidx.work.Configuration

class App : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
