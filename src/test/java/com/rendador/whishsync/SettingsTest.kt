package com.rendador.whishsync

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @Test fun appIdOfAnotherProjectWaitsForSavedConfiguration() {
        // Saved settings of another project: the bundled app id must not fill in the blank one.
        Cloud.prefs(RuntimeEnvironment.getApplication()).edit().putString("apiKey", "other-key")
            .putString("url", "http://localhost:9000/?ns=other").putString("project", "other").commit()
        val activity = launch()
        assertEquals("Firebase Android App ID required — save configuration below", activity.status)
        activity.signIn()
        assertEquals("Save the Firebase configuration first.", ShadowToast.getTextOfLatestToast())
        activity.type(R.id.appId, "1:200000000000:android:b2c3")
        activity.click(R.id.save)
        assertEquals("1:200000000000:android:b2c3", Cloud.prefs(activity).getString("appId", ""))
        assertEquals("Signed out", activity.status)
    }
}
