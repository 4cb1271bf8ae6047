/*
 * Drives the app from the main screen into the application log and checks how the log lists
 * recorded BLE events, filters them by level, groups repeated ones, exports them as a zipped CSV
 * through a share intent, and clears them. Two peripheral errors go into the application store's
 * tracer before the log opens, so the log holds those plus the scan start from launch and the scan
 * stop chosen from the menu.
 */
package com.st.dit.stbletoolbox.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.st.dit.stbletoolbox.AppHost
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ApplicationLogActivityTest {
    // Each row shows date, time, title and detail.
    private fun rows(log: Activity) = AppHost.visibleTexts(log).filter { it != log.title }.chunked(4)
    /**
     * Index 2 of each four-text chunk is the title; rows() removes the activity title first so
     * that every chunk starts on a row's date.
     */
    private fun titles(log: Activity) = rows(log).map { it[2] }

    /**
     * The 1000dp screen height gives the list more room than the default screen, so all four rows
     * can be laid out and read.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    fun listsFiltersGroupsExportsAndClearsTheBleEvents() {
        val main = AppHost.launch().get()
        AppHost.answerPrompts(main)
        // What the BLE service records when a connection times out, here twice.
        val failed = "Connection to peripheral failed"
        repeat(2) { BLEApplication.instance.applicationStore.bleEventTracer.peripheralError(failed, "AA:BB:CC:DD:EE:FF", "Operation timeout") }
        AppHost.chooseMenuItem(main, R.id.menu_main_stop_scan)
        AppHost.chooseMenuItem(main, R.id.menu_main_application_log)
        val log = AppHost.follow(main, ApplicationLogActivity::class.java)

        val detail = "$failed{identifier: AA:BB:CC:DD:EE:FF, error: Operation timeout}"
        // Newest first: the two errors sit between the later stop-scan event and the scan start
        // from launch.
        assertEquals(listOf("Stop scan", failed, failed, "Peripheral scan started"), titles(log))
        // The detail is the title followed by the braced context of identifier and error, or just
        // the title for the stop-scan event.
        assertEquals(listOf("Stop scan", detail, detail, "Peripheral scan started"), rows(log).map { it[3] })
        assertTrue(rows(log).all { it[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d")) && it[1].matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })

        // The error level keeps only the two errors, and grouping then merges the identical pair
        // into one row.
        AppHost.chooseMenuItem(log, R.id.etna_application_tracer_level_error)
        assertEquals(listOf(failed, failed), titles(log))
        AppHost.chooseMenuItem(log, R.id.etna_application_tracer_group)
        assertEquals(listOf(failed), titles(log))
        // Back does not close the screen yet: it drops the error-level filter while grouping
        // stays, so all levels return with the two errors still shown as one row.
        log.onBackPressed()
        AppHost.idle()
        assertFalse(log.isFinishing)
        assertEquals(listOf("Stop scan", failed, "Peripheral scan started"), titles(log))

        AppHost.chooseMenuItem(log, R.id.etna_application_tracer_share)
        // Share starts a chooser, and the send intent travels inside it as EXTRA_INTENT.
        val send = shadowOf(log).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND to "application/zip", send.action to send.type)
        assertEquals(Uri.parse("content://com.st.dit.stbletoolbox.fileprovider/application_log/application_log.zip"),
            send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        ZipFile(File(log.filesDir, "application_log.zip")).use { zip ->
            val entry = zip.entries().toList().single()
            assertEquals("application_log.csv", entry.name)
            val lines = zip.getInputStream(entry).bufferedReader().readLines()
            // The CSV opens with an empty line, then a pipe-separated header.
            assertEquals(listOf("", "Date|Message|Context"), lines.take(2))
            // The export runs oldest first, unlike the screen, and substringAfter('|') cuts off
            // the date column.
            assertEquals(listOf("Peripheral scan started|{}", "$failed|{identifier: AA:BB:CC:DD:EE:FF, error: Operation timeout}"),
                lines.drop(2).take(2).map { it.substringAfter('|') })
            // The date column carries minutes but no seconds.
            assertTrue(lines.drop(2).all { it.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\\|.*")) })
        }
        // Only the zip remains; no separate CSV file is left in filesDir.
        assertFalse(File(log.filesDir, "application_log.csv").exists())

        AppHost.chooseMenuItem(log, R.id.etna_application_tracer_clear)
        assertEquals(emptyList<String>(), titles(log))
        // With every filter off, Back now finishes the activity.
        log.onBackPressed()
        assertTrue(log.isFinishing)
    }
}
