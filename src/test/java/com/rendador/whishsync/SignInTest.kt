package com.rendador.whishsync

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test fun statusFollowsSignInAndMemberNode() {
        val activity = launch()
        assertEquals("Signed out", activity.status)
        assertEquals("main", activity.findViewById<EditText>(R.id.business)!!.text.toString())
        activity.signIn(password = "")
        assertEquals("Enter email and password.", ShadowToast.getTextOfLatestToast())
        activity.signIn(email = "owner")
        assertEquals("Sign-in failed: The email address or password is invalid.", ShadowToast.getTextOfLatestToast())
        activity.signIn()
        assertEquals("Sender authorization required or revoked", activity.status)
        member("sender")
        assertEquals("Connected • sender authorized", activity.status)
        member("viewer")
        assertEquals("Sender authorization required or revoked", activity.status)
        activity.click(R.id.signOut)
        assertEquals("Signed out", activity.status)
    }
}
