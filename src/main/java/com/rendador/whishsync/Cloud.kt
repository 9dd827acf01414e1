/*
 * Sets up a separately named Firebase app from saved settings, seeding those settings from a
 * bundled JSON asset when they are blank. It then publishes connection and sender-authorization
 * state through the shared flags and the status text. init must succeed before auth or db are
 * used, and other code checks ready first. Each auth change runs watchMembership, which keeps at
 * most one listener on the signed-in user's member node. That listener and the connection listener
 * both update the flags, ask ConnectionWarning to refresh and enqueue QueueWorker when events can
 * be sent.
 */
package com.rendador.whishsync

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import org.json.JSONObject

object Cloud {
    /**
     * Lateinit, so reading auth or db before a successful init throws; ready is the guard for
     * that.
     */
    lateinit var auth: FirebaseAuth
    lateinit var db: FirebaseDatabase
    /**
     * ready becomes true only after the Firebase app is built; status holds the latest
     * human-readable state and is overwritten by whichever callback ran last.
     */
    var ready = false; var networkConnected = false; var listenerConnected = false; var syncFailed = false; var status = "Not configured"
    fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("config", 0)
    fun init(c: Context) {
        // Initializing a second FirebaseApp named "sync" would throw, so a completed init is never
        // repeated.
        if (ready) return
        val appContext = c.applicationContext
        val p = prefs(appContext)
        // The asset is read only when no key is saved, so saved settings are never overwritten. A
        // missing required field throws before apply, so nothing is written, and the blank check
        // below returns.
        if (p.getString("apiKey", "").isNullOrBlank()) try {
            val j = JSONObject(c.assets.open("firebase-config.json").bufferedReader().use { it.readText() })
            p.edit().putString("apiKey", j.getString("apiKey")).putString("url", j.getString("databaseUrl")).putString("project", j.getString("projectId")).putString("business", j.getString("businessId")).putString("appId", j.optString("appId", "")).apply()
        } catch (_: Exception) {}
        val key = p.getString("apiKey", "")!!; val url = p.getString("url", "")!!
        // Returning here leaves ready false, so init can run again after settings are saved.
        if (key.isBlank() || url.isBlank()) return
        // Fill in a missing app id from the bundled config only when it belongs to the same project
        if (p.getString("appId", "").isNullOrBlank()) try {
            val j = JSONObject(c.assets.open("firebase-config.json").bufferedReader().use { it.readText() })
            if (p.getString("project", "") == j.optString("projectId")) p.edit().putString("appId", j.optString("appId", "")).apply()
        } catch (_: Exception) {}
        val appId = p.getString("appId", "")!!
        // The app id must match the shape 1:digits:android:hex. When it does not, status explains
        // why and init stops without creating the app.
        if (!appId.matches(Regex("1:[0-9]+:android:[a-fA-F0-9]+"))) { status = "Firebase Android App ID required — save configuration below"; return }
        val opts = FirebaseOptions.Builder().setApiKey(key).setApplicationId(appId).setDatabaseUrl(url).setProjectId(p.getString("project", "")!!).build()
        val app = FirebaseApp.initializeApp(c, opts, "sync")
        auth = FirebaseAuth.getInstance(app); db = FirebaseDatabase.getInstance(app)
        // Persistence has to be set before any reference is used. ready is set before the
        // listeners are attached so that their ConnectionWarning refreshes see a usable auth.
        db.setPersistenceEnabled(false); ready = true
        // The auth listener also fires for the state at the moment it is registered, so membership
        // watching starts right away.
        auth.addAuthStateListener {
            watchMembership(appContext); ConnectionWarning.refresh(appContext)
        }
        db.getReference(".info/connected").addValueEventListener(object:ValueEventListener{
            // Status precedence is signed out, then connected, then offline. The queue is flushed
            // only when connected and signed in.
            override fun onDataChange(s:DataSnapshot){networkConnected=s.getValue(Boolean::class.java)==true;status=if(auth.currentUser==null)"Signed out" else if(networkConnected)"Firebase connected" else "Offline — events queued";ConnectionWarning.refresh(appContext);if(networkConnected&&auth.currentUser!=null)QueueWorker.enqueue(appContext)}
            override fun onCancelled(e:DatabaseError){networkConnected=false;status="Connection unavailable";ConnectionWarning.refresh(appContext)}
        })
    }
    /**
     * These three fields track the single membership listener that is currently attached and the
     * uid it belongs to.
     */
    private var listeningUid: String? = null
    private var memberRef: DatabaseReference? = null
    private var memberListener: ValueEventListener? = null

    private fun watchMembership(c: Context) {
        val uid = auth.currentUser?.uid
        // The same uid, or null twice, means nothing changed, so repeated auth callbacks do not
        // re-attach the listener.
        if (uid == listeningUid) return
        memberListener?.let { listener ->
            memberRef?.removeEventListener(listener)
        }
        memberRef = null
        memberListener = null
        listeningUid = uid
        // Clearing syncFailed stops an earlier user's authorization failure from carrying over to
        // the new user or to signed-out state.
        syncFailed = false
        if (uid == null) {
            status = "Signed out"
            return
        }

        // The business id comes from settings. When it is unset, the path contains an empty
        // segment.
        val ref = db.getReference("businesses/${prefs(c).getString("business", "")}/members/$uid")
        val listener = object : ValueEventListener {
            override fun onDataChange(s: DataSnapshot) {
                // Callbacks that arrive after the user changed are ignored, so they cannot
                // overwrite the new user's state.
                if (auth.currentUser?.uid != uid) return
                // Both conditions must hold. For example, enabled true with role "viewer" gives ok
                // false, which sets syncFailed.
                val ok = s.child("enabled").value == true && s.child("role").value == "sender"
                syncFailed = !ok
                status = if (ok && networkConnected)
                    "Connected • sender authorized"
                else if (!ok)
                    "Sender authorization required or revoked"
                else
                    "Offline — events queued"
                ConnectionWarning.refresh(c)
                if (ok) QueueWorker.enqueue(c)
            }

            // A cancelled read, such as a permission denial, counts as a sync failure for this
            // user.
            override fun onCancelled(error: DatabaseError) {
                if (auth.currentUser?.uid != uid) return
                syncFailed = true
                status = "Sender authorization unavailable or revoked"
                ConnectionWarning.refresh(c)
            }
        }
        memberRef = ref
        memberListener = listener
        ref.addValueEventListener(listener)
    }
}
