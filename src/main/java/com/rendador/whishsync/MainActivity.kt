/*
 * The app's screen: the status, sign-in, notification access, the Firebase settings that Cloud
 * reads and the update check. Status is read again every second while the screen shows, since the
 * listeners in Cloud change it at any time.
 */
package com.rendador.whishsync

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

class MainActivity : Activity() {
    // The preference keys that Cloud reads, with the update manifest URL kept beside them.
    private val fields = mapOf("apiKey" to R.id.apiKey, "url" to R.id.url, "project" to R.id.project, "business" to R.id.business, "appId" to R.id.appId, "manifest" to R.id.manifest)
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable { override fun run() { show(); handler.postDelayed(this, 1_000) } }

    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()
    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        Cloud.init(this)
        val p = Cloud.prefs(this)
        fields.forEach { (key, id) -> findViewById<EditText>(id).setText(p.getString(key, "")) }
        findViewById<TextView>(R.id.save).setOnClickListener {
            p.edit().apply { fields.forEach { (key, id) -> putString(key, text(id)) } }.apply()
            Cloud.init(this); show(); startForwarding()
        }
        findViewById<TextView>(R.id.signIn).setOnClickListener {
            val email = text(R.id.email); val password = findViewById<EditText>(R.id.password).text.toString()
            if (!Cloud.ready) toast("Save the Firebase configuration first.")
            else if (email.isEmpty() || password.isEmpty()) toast("Enter email and password.")
            else Cloud.auth.signInWithEmailAndPassword(email, password).addOnCompleteListener(this) {
                if (!it.isSuccessful) toast("Sign-in failed: ${it.exception?.message}")
                show(); startForwarding()
            }
        }
        findViewById<TextView>(R.id.signOut).setOnClickListener { if (Cloud.ready) Cloud.auth.signOut(); show() }
        findViewById<TextView>(R.id.access).setOnClickListener { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        findViewById<TextView>(R.id.update).setOnClickListener {
            val url = text(R.id.manifest)
            p.edit().putString("manifest", url).apply()
            AppUpdater.check(this, url)
        }
        // Without this permission ConnectionWarning posts nothing.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    override fun onResume() {
        super.onResume()
        Cloud.init(this); startForwarding(); tick.run()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(tick)
    }

    private fun show() { findViewById<TextView>(R.id.status).text = Cloud.status }

    private fun startForwarding() { if (Cloud.ready && Cloud.auth.currentUser != null) ForwardingService.start(this) }
}
