/*
 * Checks a JSON manifest over HTTPS for a newer Android build and, once the user agrees, downloads
 * the package and hands it to the system installer. check shows dialogs on the UI thread, does
 * network work on background threads and returns to the UI through runOnUiThread. The manifest and
 * the package both pass through download, which requires HTTPS and caps the size, into the cache
 * "updates" directory. The package is opened only after its SHA-256 matches the manifest's value.
 */
package com.rendador.whishsync

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

object AppUpdater {
    /**
     * Throws IllegalArgumentException for non-HTTPS URLs or ones carrying user info, which the
     * callers' catch blocks report as a failed check.
     */
    private fun https(value: String): URL = URL(value).also { require(it.protocol == "https" && it.userInfo == null) }

    private fun download(value: String, maxBytes: Long, target: File) {
        val connection = https(value).openConnection() as HttpsURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        try {
            // Reading connection.url after the response catches a redirect that left HTTPS; any
            // non-200 status also throws.
            require(connection.responseCode == 200 && connection.url.protocol == "https")
            connection.inputStream.use { input -> target.outputStream().use { output ->
                val buffer = ByteArray(8_192)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // The check runs before the write, so at most maxBytes reach the file before
                    // an oversized body throws.
                    require(total <= maxBytes)
                    output.write(buffer, 0, read)
                }
            }}
        } finally {
            connection.disconnect()
        }
    }

    private fun showMessage(activity: Activity, text: String) {
        // Skips the dialog while the activity is finishing, since its window is going away.
        if (!activity.isFinishing) AlertDialog.Builder(activity).setMessage(text).setPositiveButton("OK", null).show()
    }

    fun check(activity: Activity, manifestUrl: String) {
        // A blank URL returns before any thread starts.
        if (manifestUrl.isBlank()) {
            showMessage(activity, "Enter the owner's published HTTPS manifest URL first. Updates must be built and uploaded before downloading.")
            return
        }
        showMessage(activity, "Checking for updates…")
        Thread {
            try {
                val directory = File(activity.cacheDir, "updates").apply { mkdirs() }
                // nanoTime in the name keeps overlapping checks from writing to the same file.
                val manifestFile = File(directory, "manifest-${System.nanoTime()}.json")
                download(manifestUrl, 64L * 1024L, manifestFile)
                // Malformed JSON or a missing "android" object throws into the outer catch.
                val android = JSONObject(manifestFile.readText()).getJSONObject("android")
                manifestFile.delete()
                val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
                // longVersionCode exists from API 28 on; older devices fall back to the int
                // versionCode. For example, manifest versionCode 12 against installed 12 gives the
                // "latest" message.
                val current = if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
                if (android.getLong("versionCode") <= current) {
                    activity.runOnUiThread { showMessage(activity, "You have the latest published version.") }
                    return@Thread
                }
                val sha = android.getString("sha256")
                // Exactly 64 hex digits, the length of a SHA-256 hex string.
                require(Regex("""[a-fA-F0-9]{64}""").matches(sha))
                val apkUrl = android.getString("url")
                // Validates the package URL now, so a bad URL fails this check instead of after
                // the user taps Download.
                https(apkUrl)
                activity.runOnUiThread {
                    if (!activity.isFinishing) {
                        AlertDialog.Builder(activity)
                            .setMessage("Download version ${android.getString("version")}? Android will ask you to confirm installation. Keep this app installed to preserve settings and history.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Download") { _, _ -> Thread {
                                // Failures in this second thread go to the inner catch, apart from
                                // the check's catch.
                                try {
                                    val apk = File(directory, "WhishSync-${System.nanoTime()}.apk")
                                    download(apkUrl, 50_000_000L, apk)
                                    val digest = MessageDigest.getInstance("SHA-256")
                                    // Hashes in 8 KB chunks, so a package of up to 50,000,000
                                    // bytes is never held in memory at once.
                                    apk.inputStream().use { input -> val buffer = ByteArray(8_192); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
                                    // The downloaded package must match the checksum published in the manifest
                                    require(digest.digest().joinToString("") { "%02x".format(it) }.equals(sha, ignoreCase = true))
                                    activity.runOnUiThread {
                                        val uri = FileProvider.getUriForFile(activity, "com.rendador.whishsync.updates", apk)
                                        // The read grant lets the installer open the content URI
                                        // that FileProvider built for the cached file.
                                        activity.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                                    }
                                } catch (_: Exception) {
                                    activity.runOnUiThread { showMessage(activity, "Update download failed. Check HTTPS hosting, connection and checksum. Your installed app was not changed.") }
                                }
                            }.start() }
                            .show()
                    }
                }
            } catch (_: Exception) {
                // Covers the manifest download, parsing, version lookup and the sha256 and url
                // checks.
                activity.runOnUiThread { showMessage(activity, "Could not check updates. Check the manifest URL, hosting and connection.") }
            }
        }.start()
    }
}
