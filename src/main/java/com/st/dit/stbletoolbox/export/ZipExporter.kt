/*
 * Packs one file into a zip archive with a single entry and delivers the result through an
 * EtnaPromise: on success it resolves with a Uri parsed from the zip path, and any exception is
 * logged and passed to reject.
 */
package com.st.dit.stbletoolbox.export

import android.net.Uri
import android.os.Handler
import android.util.Log
import com.st.dit.etnamodule.common.EtnaPromise
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class ZipExporter {

    private val logTag = ZipExporter::class.simpleName

    fun zip(filePath: String, zipFilePath: String, handler: Handler): EtnaPromise<Uri> {
        return EtnaPromise(timeout = 0, handler = handler, actionFunction = { resolve, reject ->
            try {
                val fileOutputStream = FileOutputStream(zipFilePath)
                val zipOutputStream = ZipOutputStream(BufferedOutputStream(fileOutputStream))

                val fileInputStream = FileInputStream(filePath)
                val origin = BufferedInputStream(fileInputStream)

                // The entry name is the part after the last slash, e.g. /a/b/log.txt gives
                // log.txt; without a slash, lastIndexOf returns -1 and the whole path is used.
                val entryName = filePath.substring(filePath.lastIndexOf("/") + 1)
                val entry = ZipEntry(entryName)
                zipOutputStream.putNextEntry(entry)
                origin.copyTo(zipOutputStream, 1024)
                origin.close()
                zipOutputStream.close()

                resolve(Uri.parse(zipFilePath))

            } catch (e: Exception) {
                Log.e(logTag, "Error during ZipExporter")
                reject(e)
            }
        })
    }
}
