/*
 * Stand-in for the Firebase Realtime Database, a server that can't be had here: one in-memory tree
 * per database URL inside this process. Value listeners get the node's value on the main thread
 * when they are added and after every write at, above or below it. ".info/connected" is true while
 * the device has an active network, read when its listener is added and on goOnline.
 */
package com.google.firebase.database

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DataSnapshot(val value: Any?) {
    fun child(name: String) = DataSnapshot((value as? Map<*, *>)?.get(name))
    @Suppress("UNCHECKED_CAST") fun <T> getValue(type: Class<T>): T? = value as T?
}

class DatabaseReference internal constructor(private val db: FirebaseDatabase, internal val path: List<String>) {
    fun push() = DatabaseReference(db, path + UUID.randomUUID().toString())
    fun setValue(value: Any?): Task<Void> { db.write(path, value); return Tasks.forResult(null) }
    fun addValueEventListener(listener: ValueEventListener) = listener.also { db.listeners += this to it; db.dispatch(this, it) }
    fun removeEventListener(listener: ValueEventListener) { db.listeners.removeAll { it.second === listener } }
}

class FirebaseDatabase private constructor(private val app: FirebaseApp) {
    internal val listeners = CopyOnWriteArrayList<Pair<DatabaseReference, ValueEventListener>>()
    private val handler = Handler(Looper.getMainLooper())

    fun setPersistenceEnabled(enabled: Boolean) {}
    fun getReference(path: String) = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })
    fun goOnline() = listeners.filter { it.first.path == CONNECTED }.forEach { dispatch(it.first, it.second) }

    internal fun dispatch(ref: DatabaseReference, listener: ValueEventListener) {
        val value = if (ref.path == CONNECTED) app.context.getSystemService(ConnectivityManager::class.java).activeNetwork != null
            else synchronized(trees) { ref.path.fold(trees[app.options.databaseUrl]) { node, key -> (node as? Map<*, *>)?.get(key) } }
        handler.post { listener.onDataChange(DataSnapshot(value)) }
    }

    internal fun write(path: List<String>, value: Any?) {
        synchronized(trees) { trees[app.options.databaseUrl] = put(trees[app.options.databaseUrl], path, value) }
        listeners.filter { (ref, _) -> ref.path.take(path.size) == path || path.take(ref.path.size) == ref.path }.forEach { dispatch(it.first, it.second) }
    }

    // Copies the maps along the path, so a snapshot already handed out never changes.
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        @Suppress("UNCHECKED_CAST") val map = (node as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        val child = put(map[path[0]], path.drop(1), value)
        if (child == null) map.remove(path[0]) else map[path[0]] = child
        return map.ifEmpty { null }
    }

    companion object {
        private val CONNECTED = listOf(".info", "connected")
        private val trees = HashMap<String, Any?>()
        private val instances = HashMap<FirebaseApp, FirebaseDatabase>()
        @Synchronized fun getInstance(app: FirebaseApp) = instances.getOrPut(app) { FirebaseDatabase(app) }
    }
}
