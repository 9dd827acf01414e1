/*
 * Stand-in for Firebase Auth, a sign-in service that can't be had here. Inside this process it
 * signs in any email of the form name@host with a non-empty password, under a uid made from the
 * email, so the same email always gets the same uid. Listeners hear the state when they are added
 * and on every change.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseUser(val uid: String)
class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    fun interface AuthStateListener { fun onAuthStateChanged(auth: FirebaseAuth) }

    var currentUser: FirebaseUser? = null
        private set
    private val listeners = mutableListOf<AuthStateListener>()

    fun addAuthStateListener(listener: AuthStateListener) { listeners += listener; listener.onAuthStateChanged(this) }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!email.trim().matches(Regex("[^@\\s]+@[^@\\s]+")) || password.isEmpty())
            return Tasks.forException(IllegalArgumentException("The email address or password is invalid."))
        val user = FirebaseUser(UUID.nameUUIDFromBytes(email.trim().lowercase().toByteArray()).toString().replace("-", ""))
        change(user)
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() = change(null)

    private fun change(user: FirebaseUser?) { currentUser = user; listeners.toList().forEach { it.onAuthStateChanged(this) } }

    companion object {
        private val instances = HashMap<FirebaseApp, FirebaseAuth>()
        @Synchronized fun getInstance(app: FirebaseApp) = instances.getOrPut(app) { FirebaseAuth() }
    }
}
