/*
 * Searches the app data directory for a session left by an earlier WebView setup, so it can be
 * migrated at most once per install. start() returns early if either marker file exists
 * (re-writing the new marker if only the old one does). Otherwise it reads allow-listed cookies
 * from the WebView Cookies SQLite database, and only if no sid_ cookie turned up does it scan
 * LevelDB .log files for a sessionID. Results land in public fields that the caller reads after
 * start(). Every debug line also goes to the optional RemoteLogger, which writeMigrationDoneMarker
 * uploads.
 */
package com.fendator.capacitor.app

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.getcapacitor.Logger
import java.io.File
import java.io.FileFilter
import java.util.Date

class SessionExtractor(
    val dataDirPath: String,
    val filesDir: File,
    val userAgent: String,
    val migrationRemoteLogger: RemoteLogger?
) {

    /**
     * Set only after cookie rows were read; stays false when the table is empty or the database
     * fails to open.
     */
    var sessionCookieIsFound = false
    var sessionId: String? = null
    /**
     * Defaults to true and becomes false only when start() gets past both marker checks, so it
     * reads true before start() runs.
     */
    var isAlreadyMigrated = true

    var cookiesFound = mutableListOf<CapacitorCookie>()

    /**
     * A cookie is kept only if its name starts with one of these; the loop breaks on the first
     * match, so a row is added at most once.
     */
    private val cookieNamePrefixAllowList = listOf("sid_", "sb_media_token_")

    fun start() {
        debug("dataDir path: $dataDirPath")
        debug("filesDir path: ${filesDir.absolutePath}")
        debug("userAgent is: $userAgent")

        // The new marker is checked first, so the old one is only consulted on installs that never
        // wrote the new one.
        if (migrationMarkerFile.exists()) {
            debug("Migration is already done. Skipping.")
            return
        }

        if (oldMigrationMarkerFile.exists()) {
            debug("Migration is already done with the old file. Skipping.")
            // Converting the old marker means later runs stop at the first check; this call also
            // triggers the log upload.
            writeMigrationDoneMarker()
            return
        }

        this.isAlreadyMigrated = false

        this.parseAllExistingCookies()

        // A sid_ cookie is enough, so local storage is searched only as a fallback.
        if (sessionCookieIsFound) {
            return
        }

        this.lookForSessionIdInLocalStorage()
    }

    // Writes a marker file that indicates that migration was done.
    fun writeMigrationDoneMarker() {
        val now = Date()
        // Only the file's existence is checked by start(); the timestamp text is informational.
        migrationMarkerFile.writeText(now.toString())
        // Without a logger nothing is sent.
        migrationRemoteLogger?.uploadLogs()
    }

    // MARK: Private
    private val migrationMarkerFile: File
        get() = File(filesDir.absolutePath + "/capacitor_session_migration_done")

    private val oldMigrationMarkerFile: File
        get() = File("$dataDirPath/sb_storagemigration_capacitor")

    private val appWebViewDataDir: File
        get() = File("$dataDirPath/app_webview")

    private fun parseAllExistingCookies() {
        debug("Looking for sessionId in cookies.")

        // Any file named exactly Cookies anywhere under app_webview qualifies; with several, the
        // first one the bottom-up walk yields wins.
        val cookiesFile = appWebViewDataDir.walkBottomUp().filter { it.name == "Cookies" }.firstOrNull()
        if (cookiesFile == null) {
            debug("Cookie file not found.")
            return
        }

        debug("Cookie file found at $cookiesFile")
        try {
            // Opened read-only. An open or query failure raises SQLiteException, which the catch
            // below turns into a debug line, leaving cookiesFound as it was.
            val database = SQLiteDatabase.openDatabase(cookiesFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
            val cursor = database.rawQuery("SELECT host_key, name, value FROM cookies", null)

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) {

                    // Indices are looked up per row; a negative index means the column is missing,
                    // and the row is skipped.
                    val hostKeyColumnIndex = cursor.getColumnIndex("host_key")
                    val nameColumnIndex = cursor.getColumnIndex("name")
                    val valueColumnIndex = cursor.getColumnIndex("value")

                    if (hostKeyColumnIndex < 0 || nameColumnIndex < 0 || valueColumnIndex < 0) {
                        cursor.moveToNext()
                        continue
                    }

                    val host = cursor.getString(hostKeyColumnIndex)
                    val name = cursor.getString(nameColumnIndex)
                    val value = cursor.getString(valueColumnIndex)

                    // Rows with a null or empty host, name or value are skipped, so every
                    // collected cookie has all three.
                    if (host.isNullOrEmpty() || name.isNullOrEmpty() || value.isNullOrEmpty()) {
                        cursor.moveToNext()
                        continue
                    }

                    for (prefix in cookieNamePrefixAllowList) {
                        if (name.startsWith(prefix)) {
                            cookiesFound.add(CapacitorCookie(host, name, value))
                            break
                        }
                    }

                    cursor.moveToNext()
                }

                // Example: rows sid_abc, sb_media_token_1 and theme collect the first two, and the
                // flag becomes true because one name starts with sid_.
                sessionCookieIsFound = cookiesFound.firstOrNull { it.name.startsWith("sid_") } != null

                if (cookiesFound.size > 0) {
                    debug("Found these cookies: ${cookiesFound.map { it.name }}")
                } else {
                    debug("No cookies found.")
                }
            } else {
                debug("There are no cookies to be migrated.")
            }

            cursor.close()
            database.close()
        } catch (e: SQLiteException) {
            debug("Exception during opening of cookies database: ${e.localizedMessage}")
        }
    }

    private fun lookForSessionIdInLocalStorage() {
        // Each entry pairs a found id with the modification time of the file it came from, used
        // below to choose the newest.
        val sessionIds = mutableListOf<Pair<String, Long>>()
        try {
            for (file in findLevelDBLogFiles()) {
                val sessionId = extractSessionIdFromFile(file)
                if (sessionId != null) {
                    sessionIds.add(Pair(sessionId, file.lastModified()))
                }
            }

            debug("Found sessionIds: ${sessionIds.size}")
        } catch (e: Exception) {
            debug("Exception happened while looking for the session Id. ${e.localizedMessage}")
            e.printStackTrace()
        }

        // Use sessionId of the most recently modified file.
        this.sessionId = sessionIds.maxByOrNull { it.second }?.first
        // Only whether an id was chosen is logged, not its value.
        debug("Selected a sessionId: ${sessionId != null}")
    }

    private fun findLevelDBLogFiles(): Array<File> {
        // Every directory named "Local Storage" at any depth under app_webview is collected.
        val allLocalStoragePathsFound = appWebViewDataDir.walkTopDown()
            .filter { it.isDirectory && it.name == "Local Storage" }
            .map { it.absolutePath }
            .toList()

        debug("allLocalStoragePathsFound: $allLocalStoragePathsFound")

        if (allLocalStoragePathsFound.isEmpty()) {
            debug("Unable to locate `Local Storage` folder")
            return arrayOf()
        }

        // For each location, every .log file is passed to the logger, which reads its full content
        // into the upload.
        allLocalStoragePathsFound.forEach {
            debug("Looking at LocalStorage at: $it")
            val levelDBFolder = File("$it/leveldb")

            levelDBFolder.listFiles().let { files -> debug("Files in leveldb: ${files.orEmpty().map { it.name }}") }

            // Log files with extension `.log`.
            val logFiles = levelDBFolder.listFiles(FileFilter { path -> path.name.endsWith(".log") }) ?: arrayOf()
            logFiles.forEach {
                migrationRemoteLogger?.logFile(it)
            }
            debug("Files with log extension: ${logFiles.map { it.name }}")
            debug("Found ${logFiles.size} levelDB log files: ${logFiles.contentToString()}")
        }

        // Search for log files (any file with the .log extension) and return.
        return try {
            // Only the first location's files are returned. Example: with two Local Storage
            // directories, files from the second are logged but never searched for a sessionID.
            val firstLocalStoragePath = allLocalStoragePathsFound.first()
            File("$firstLocalStoragePath/leveldb").listFiles(FileFilter { path -> path.name.endsWith(".log") }) ?: arrayOf()
        } catch (ex: Exception) {
            debug("Unable to locate levelDB log file in '${allLocalStoragePathsFound.first()}': $ex")
            return arrayOf()
        }
    }

    private fun extractSessionIdFromFile(file: File): String? {
        // The whole file is read as UTF-8 text, so bytes that are not valid text are replaced.
        val fileContent = file.readText()
        // Matches only entries where "hasUser" is true right after the id. Group 1 is the id text,
        // which ends at its closing quote.
        val pattern = "sessionID\":\"([^\"]*)\",\"hasUser\":true"
        val matcher = pattern.toPattern().matcher(fileContent)

        if (!matcher.find()) {
            debug("No sessionId found in: ${file.absolutePath}")

            // The looser pattern feeds only the debug output; the method returns null whichever
            // branch runs.
            val partialMatcher = "sessionID\":\"(.*)\"".toPattern().matcher(fileContent)
            if (partialMatcher.find()) {
                debug("Partial matcher found a sessionId.")
            } else {
                debug("Partial matcher did not find anything.")
            }

            return null
        }

        // Only the first match in the file is used. Example: text containing
        // sessionID":"abc","hasUser":true yields abc.
        val sessionId = matcher.group(1)
        debug("Found sessionId in: ${file.absolutePath}")

        return sessionId
    }

    private fun debug(message: String) {
        // Each message goes both to the Capacitor log and, when a logger is present, into the
        // upload.
        Logger.debug(message)
        migrationRemoteLogger?.logMessage(message)
    }
}
