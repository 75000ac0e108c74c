package sk.talberel.babygames

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sk.talberel.babygames.api.AppData
import sk.talberel.babygames.ui.AcceptPrivacyActivity
import sk.talberel.babygames.ui.MainActivity
import sk.talberel.babygames.ui.SplashActivity
import sk.talberel.babygames.utils.AppPreferences
import java.net.InetSocketAddress

/** The splash and its app data, against a server on this machine at the api.url that pom.xml gives the tests. */
@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @get:Rule
    val host = Host()

    /**
     * Written on the server's handler thread and read on the test thread, hence Volatile.
     */
    @Volatile
    private var requests = 0
    private var reply = """{"status":"ok","data":{"displayInterstitialAd":false,"displayAdBanner":false,"startAdFrequency":3,"adFrequency":5}}"""
    /**
     * The server starts as each test instance is built, before Host launches anything, and the
     * After method stops it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 18080), 0).apply {
        createContext("/api/app-data") { exchange ->
            requests++
            val body = reply.toByteArray()
            // Sends the byte length of the reply, which must match what is written.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @Before
    fun firstStart() {
        AppPreferences.setString(AppData.PREFS_KEY, "")
        AppPreferences.setLong(SplashActivity.LAST_SERVER_UPDATE, 0)
        AppPreferences.setBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED, false)
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun fetchesOnceADayAndOpensConsentThenMain() {
        host.launch()
        assertTrue(host.activity is AcceptPrivacyActivity)
        // The reply's two false flags and its frequencies 3 and 5 must be parsed into AppData and
        // stored.
        assertEquals(AppData(false, false, 3, 5), AppData.get())
        assertTrue(AppPreferences.getLong(SplashActivity.LAST_SERVER_UPDATE) > 0)

        AppPreferences.setBoolean(AcceptPrivacyActivity.PRIVACY_ACCEPTED, true)
        val started = System.currentTimeMillis()
        // Returns after 10 quiet ms, so the loop can time the splash; it gives main up to 5 s to
        // open, and the splash must last at least MIN_DELAY.
        host.launch(quiet = 10)
        while (host.activity !is MainActivity && System.currentTimeMillis() - started < 5000) host.run(10)
        assertTrue(host.activity is MainActivity)
        assertTrue(System.currentTimeMillis() - started >= SplashActivity.MIN_DELAY)
        // Still one request: the second start does not fetch again, because the stored update time
        // is recent.
        assertEquals(1, requests)
    }

    @Test
    fun keepsDefaultsAndRetriesWhenTheFetchFails() {
        // An error status keeps the defaults and stores no update time, so the next start tries
        // again; the server is stopped by then, so the count stays at 1.
        reply = """{"status":"error"}"""
        host.launch()
        server.stop(0)
        host.launch()
        assertEquals(1, requests)
        assertEquals(AppData(), AppData.get())
        assertEquals(0L, AppPreferences.getLong(SplashActivity.LAST_SERVER_UPDATE))
        assertTrue(host.activity is AcceptPrivacyActivity)
    }
}
