package com.rendador.whishsync

import android.app.AlertDialog
import android.content.Intent
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** Serves the manifest and the package over HTTPS on this machine, under a certificate made here. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val apk = "a newer build".toByteArray()
    private lateinit var server: HttpsServer
    private var manifest = ""

    @Before fun serve() {
        val store = File.createTempFile("tls", ".p12").apply { delete(); deleteOnExit() }
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.path, "-storepass", "secret",
            "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        val tls = SSLContext.getInstance("TLS")
        tls.init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
            TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        server = HttpsServer.create(InetSocketAddress("localhost", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path == "/app.apk") apk else manifest.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After fun stop() = server.stop(0)

    private val message get() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    /** Checks for version 2 as published with this sha256, and agrees to download it. */
    private fun download(sha256: String): MainActivity {
        val base = "https://localhost:${server.address.port}"
        manifest = """{"android": {"versionCode": 2, "version": "2.0", "sha256": "$sha256", "url": "$base/app.apk"}}"""
        val activity = launch()
        shadowOf(activity).clearNextStartedActivities() // the notification permission request
        activity.type(R.id.manifest, "$base/manifest.json")
        activity.click(R.id.update)
        settle(20) { message.startsWith("Download version 2.0?") }
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        return activity
    }

    @Test fun blankManifestUrlIsRefused() {
        launch().click(R.id.update)
        assertEquals("Enter the owner's published HTTPS manifest URL first. Updates must be built and uploaded before downloading.", message)
    }

    @Test fun verifiedPackageGoesToTheInstaller() {
        val activity = download(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        var install: Intent? = null
        settle(20) { shadowOf(activity).nextStartedActivity?.also { install = it } != null }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("content://com.rendador.whishsync.updates/updates/" + File(activity.cacheDir, "updates").list()!!.single(), install!!.data.toString())
    }

    @Test fun wrongChecksumFails() {
        download("0".repeat(64))
        settle(20) { message.startsWith("Update download failed.") }
        assertEquals("Update download failed. Check HTTPS hosting, connection and checksum. Your installed app was not changed.", message)
    }
}
