/*
 * Robolectric tests of the session migration that MainActivity runs on start, and of
 * UploadLogsTask. oldCookies writes a Cookies SQLite table under app_webview/Default in the data
 * dir, and start launches a fresh activity. The tests show that only sid_ and sb_media_token_
 * cookies are carried over, and only once. A session id is picked from a local storage log, which
 * is uploaded. An older marker is converted without scanning, and the marker is written even when
 * nothing is found. Upload results count as success only on HTTP 201.
 */
package com.fendator.capacitor

import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import com.fendator.capacitor.app.UploadLogsResponse
import com.fendator.capacitor.app.UploadLogsTask
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    private val dataDir = File(RuntimeEnvironment.getApplication().applicationInfo.dataDir)
    private val webViewDir = File(dataDir, "app_webview/Default")
    /**
     * A getter, so filesDir is resolved on each read.
     */
    private val marker get() = File(RuntimeEnvironment.getApplication().filesDir, "capacitor_session_migration_done")
    private val cookies = CookieManager.getInstance()

    private fun oldCookies(vararg rows: Pair<String, String>) {
        webViewDir.mkdirs()
        val database = SQLiteDatabase.openOrCreateDatabase(File(webViewDir, "Cookies"), null)
        // There is no IF NOT EXISTS, so each test calls oldCookies at most once.
        database.execSQL("CREATE TABLE cookies (host_key TEXT, name TEXT, value TEXT)")
        rows.forEach { database.execSQL("INSERT INTO cookies VALUES ('.example.com', ?, ?)", arrayOf(it.first, it.second)) }
        database.close()
    }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun setsTheOldSessionCookiesOnFirstStartOnly() {
        oldCookies("sid_user" to "s1", "sb_media_token_user" to "m1", "theme" to "dark")
        start()
        // theme=dark is not carried over, while both session cookies keep their order on the
        // shared host.
        assertEquals("sid_user=s1; sb_media_token_user=m1", cookies.getCookie(".example.com"))
        assertTrue(marker.exists())

        cookies.removeAllCookies(null)
        start()
        // The marker from the first start stops the second from setting the cookies again.
        assertNull(cookies.getCookie(".example.com"))
    }

    @Test
    fun setsASessionIdFromLocalStorageAndUploadsTheLog() {
        oldCookies("sb_media_token_user" to "m1")
        val leveldb = File(webViewDir, "Local Storage/leveldb").apply { mkdirs() }
        // Two records are present; the one with hasUser true is expected to win, so abc123 is
        // chosen over guest1.
        val logFile = File(leveldb, "000003.log").apply { writeText("x{\"sessionID\":\"guest1\",\"hasUser\":false}{\"sessionID\":\"abc123\",\"hasUser\":true}") }
        start()
        // The session id becomes sid_session on the configured server URL.
        assertEquals("sid_session=abc123", cookies.getCookie("http://127.0.0.1:8787"))

        // The stand-in backend (scripts/services.sh) stores each upload in target/log-backend.
        var upload: JSONObject? = null
        // Polls up to 500 times with 20 ms between tries, about 10 seconds in all.
        for (attempt in 1..500) {
            upload = File("target/log-backend").listFiles().orEmpty().map { JSONObject(it.readText()) }.firstOrNull {
                // An upload is matched by the path of its first file.
                it.optJSONObject("payload")?.optJSONArray("files")?.optJSONObject(0)?.optString("path") == logFile.absolutePath
            }
            if (upload != null) break
            Thread.sleep(20)
        }
        val payload = upload!!.getJSONObject("payload")
        assertTrue(payload.getJSONArray("files").getJSONObject(0).getString("content").contains("abc123"))
        assertTrue(payload.getJSONArray("logs").toString().contains("Selected a sessionId: true"))
    }

    @Test
    fun turnsAnOldMarkerIntoTheNewOneWithoutScanning() {
        oldCookies("sid_user" to "s1")
        // The old marker lives in the data dir, while the new one is in filesDir.
        File(dataDir, "sb_storagemigration_capacitor").writeText("done")
        start()
        assertTrue(marker.exists())
        // No cookie is set, which shows the old database was never read.
        assertNull(cookies.getCookie(".example.com"))
    }

    @Test
    fun aStartThatFindsNothingStillMarksTheMigration() {
        start()
        assertTrue(marker.exists())
        // No cookies are set at all when nothing is found.
        assertFalse(cookies.hasCookies())
    }

    @Test
    fun uploadTaskReportsSuccessOnlyOn201() {
        val responses = ArrayBlockingQueue<UploadLogsResponse>(2)
        val server = MockWebServer()
        // The trailing slash is trimmed so that the task's request path comes out as /api/log.
        val url = server.url("").toString().trimEnd('/')
        server.use {
            // The first response is 201 and the second 200, queued in that order.
            server.enqueue(MockResponse().setResponseCode(201))
            server.enqueue(MockResponse().setResponseCode(200))
            // takeRequest waits for each upload before the next starts, so the results arrive in
            // order.
            repeat(2) {
                UploadLogsTask(url).onTaskCompleted { responses.add(it) }.execute("{}")
                assertEquals("/api/log", server.takeRequest().path)
            }
            // 201 gives SUCCESS; 200 gives FAILURE.
            assertEquals(UploadLogsResponse.SUCCESS, responses.poll(5, TimeUnit.SECONDS))
            assertEquals(UploadLogsResponse.FAILURE, responses.poll(5, TimeUnit.SECONDS))
        }
        // The host is gone now: no answer is a failure too.
        UploadLogsTask(url).onTaskCompleted { responses.add(it) }.execute("{}")
        assertEquals(UploadLogsResponse.FAILURE, responses.poll(5, TimeUnit.SECONDS))
    }
}
