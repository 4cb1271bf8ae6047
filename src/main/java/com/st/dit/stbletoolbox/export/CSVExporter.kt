/*
 * Writes an event tracer's metadata row and then each data row to a text file under the app's
 * files directory, fields joined by SEPARATOR and one row per line, and returns the file path
 * through an EtnaPromise built with the given handler.
 */
package com.st.dit.stbletoolbox.export

import android.content.Context
import android.os.Handler
import com.st.dit.etnamodule.common.EtnaPromise
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.common.ApplicationBLEEventTracer
import java.io.FileWriter

class CSVExporter {

    fun export(eventTracer: ApplicationBLEEventTracer, context: Context, handler: Handler): EtnaPromise<String> {
        // FileWriter opened on a path truncates any earlier file, so each export replaces the
        // previous log, which starts with a blank line.
        return EtnaPromise(timeout = 0, handler = handler, actionFunction = { resolve, _ ->
            val filePathStr =
                "${context.filesDir.absoluteFile}/${context.getString(R.string.log_file_name)}"
            val fileWriter = FileWriter(filePathStr)
            fileWriter.append('\n')
            fileWriter.append(eventTracer.getMetadata().joinToString(SEPARATOR))
            fileWriter.append('\n')
            eventTracer.getData().forEach {
                fileWriter.append(it.joinToString(SEPARATOR))
                fileWriter.append('\n')
            }
            fileWriter.flush()
            fileWriter.close()
            resolve(filePathStr)
        })
    }

    companion object {
        const val SEPARATOR = "|"
    }
}
