package de.evlator.httpx

import android.util.Log
import androidx.annotation.CallSuper
import androidx.annotation.IntDef
import de.evlator.httpx.internal.logError
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.MalformedURLException
import java.net.URL
import java.text.CharacterIterator
import java.text.StringCharacterIterator
import kotlin.math.abs
import kotlin.math.sign

/**
 * Typische Aufgabe eines Task ist es, den Inhalt einer URL in eine Datei zu speichern.
 * Diese Klasse bietet daf√ºr eine Basisimplementierung, bei der nur [url] implementiert werden muss.
 * Damit wird sichergestellt,
 * * dass ein nicht existierende Datei automatisch erzeugt wird,
 * * dass unvollendete Downloads (oder neue Downloads von einer bestehenden Datei aus)
 *   fortgesetzt werden,
 * * dass der Zwischenspeicher [bufferSize] verwendet wird,
 * * dass der freie Platz auf der Blockdevice berechnet wird (und ggf. eine
 *   Fehlerbehandlung angestossen wird)
 * * und dass per Logging ggf. relevante Informationen ausgegeben werden.
 */
@Suppress("unused")
public abstract class HttpClientFileTask @JvmOverloads public constructor(
    /**
     * Datei, in die die empfangenen Daten geschrieben werden.
     */
    public val file: File,
    private val bufferSize: Int = 16384,
) : HttpClientTask() {

    /**
     * Fehlercode, wenn die Datei nicht gespeichert werden konnte. Wenn 0, ist alles in
     * Ordnung.
     * @see [ERROR_OK]
     * @see [ERROR_NOT_A_FILE]
     * @see [ERROR_UNRESOLVABLE_PATH]
     * @see [ERROR_NO_SPACE]
     * @see [ERROR_CREATE_OR_ACCESS_FILE]
     * @see [ERROR_SET_SIZE]
     * @see [ERROR_WRITING]
     */
    @HttpClientFileTaskError
    public var error: Int = ERROR_OK
        private set

    /**
     * Rejects an existing non-file path or a path without a parent before the task is used, so
     * create() can return null.
     */
    init {
        val absoluteFile = file.absoluteFile
        if (absoluteFile.exists() && !absoluteFile.isFile)
            throw IOException("path '$absoluteFile' is not a file")
        if (absoluteFile.parentFile == null)
            throw IOException("path '$absoluteFile' has no parent directory")
        // Marks the task as resumable so an existing partial file can be continued.
        resumable()
    }

    @CallSuper
    override fun finish() {
        super.finish()
        buffer = null
    }

    @CallSuper
    override fun cancelled() {
        super.cancelled()
        buffer = null
    }

    @CallSuper
    override fun failure(errorCode: Int, suggestionCode: Int, exception: Throwable?) {
        super.failure(errorCode, suggestionCode, exception)
        buffer = null
    }

    private var buffer: ByteArray? = null

    @Throws(IOException::class)
    override fun onProcess(inputStream: InputStream) {
        // An existing directory at the path stops the task before anything is written. An existing
        // file's length is the starting point for resuming.
        var length: Long = if (file.exists()) {
            if (file.isFile) {
                file.length()
            } else {
                if (logLevel <= Log.DEBUG)
                    Log.d(logTag, "[$id] '$file' already exists is not a file")
                error = ERROR_NOT_A_FILE
                return
            }
        } else 0L

        // Walks up to the nearest existing ancestor, because usableSpace is only meaningful for a
        // path that exists.
        var resolved: File? = file
        @Suppress("EmptyWhileBlock")
        while (resolved != null && !resolved.exists()) {
            resolved = resolved.parentFile
        }
        if (resolved == null) {
            if (logLevel <= Log.DEBUG)
                Log.d(logTag, "[$id] failed to resolve '$file'")
            error = ERROR_UNRESOLVABLE_PATH
            return
        }

        var usableSpace = resolved.usableSpace
        val contentSize = contentSize

        if (logLevel <= Log.VERBOSE) {
            Log.v(
                logTag,
                "[$id] local-file-size: ${
                    if (file.exists()) "$length (${
                        humanReadableByteCountBin(length)
                    })" else "not created"
                }"
            )
            Log.v(
                logTag,
                "[$id] content-size: ${
                    if (contentSize == -1L) "undetermined" else "$contentSize (${
                        humanReadableByteCountBin(contentSize)
                    })"
                }"
            )
            Log.v(
                logTag,
                "[$id] usable-space: $usableSpace (${humanReadableByteCountBin(usableSpace)})"
            )

            val totalSpace = resolved.totalSpace
            Log.v(
                logTag,
                "[$id] total-space: $totalSpace (${humanReadableByteCountBin(totalSpace)})"
            )
        }
        // Fails early when the remaining bytes cannot fit. Example: contentSize 100, length 30,
        // usableSpace 50 gives 70 > 50, so ERROR_NO_SPACE. A usableSpace of 0 or less only fails
        // if the file is still shorter than contentSize. An unknown size (-1) skips the check.
        if (contentSize >= 0L && (usableSpace > 0L && contentSize - length > usableSpace || usableSpace <= 0L && length < contentSize)) {
            // es gibt keinen Platz mehr... Datei loeschen und konnte nicht geschrieben
            // werden...
            error = ERROR_NO_SPACE
            // Deletes only a file or an empty directory, so a partial download is dropped but
            // non-empty directories survive.
            delete(file, true)
            return
        }

        file.parentFile?.let {
            if (!mkdirs(it)) {
                // Verzeichnis konnte nicht angelegt werden
                error = ERROR_CREATE_OR_ACCESS_FILE
                return
            }
        }

        // "rw" creates the file if it is missing and keeps existing bytes, which resuming depends
        // on.
        val outputStream = try {
            RandomAccessFile(file, "rw")
        } catch (e: Throwable) {
            logError(this, e)
            error = ERROR_CREATE_OR_ACCESS_FILE
            // Datei konnte nicht erzeugt werden... es ist aber wichtig, die Datei nicht
            // zulassen, damit nicht eine halbfertige Datei zurueck gelassen wird...
            delete(file, true)
            return
        }

        // A contentSize of 0 means an empty body; the else branch only truncates the existing file
        // to zero.
        if (contentSize != 0L) {
            // The buffer is created lazily and reused across runs; every terminal callback clears
            // it.
            val buffer = buffer ?: ByteArray(bufferSize).also { this.buffer = it }

            var reading = false
            // Writing starts at contentPosition, not at 0, so a resumed download appends at the
            // server-reported offset.
            outputStream.seek(contentPosition)

            try {
                // solange der Task laeuft
                while (state == HttpClientTask.STATE_EXECUTING) {
                    // reading stays true during read(), so the catch can tell read failures from
                    // write failures.
                    reading = true
                    val read = inputStream.read(buffer, 0, buffer.size)
                    if (read == -1)
                        break
                    if (read <= 0) {
                        // TODO: keine Daten im inputStream... Skip??
                        continue
                    }
                    reading = false
                    outputStream.write(buffer, 0, read)
                }
            } catch (e: Throwable) {
                // Fehler beim Lesen werden weitergereicht, Fehler beim Schreiben setzen den Fehlercode
                if (reading)
                    throw e
                logError(this, e)
                // error 28: no space left on device
                error = if (usableSpace > 0L && resolved.usableSpace < buffer.size) ERROR_NO_SPACE else ERROR_WRITING
            }

            if (!isCancelled && error == ERROR_OK) {
                val filePointer = outputStream.filePointer
                // If the written end lies before the old file's end, the stale tail beyond
                // the written end is cut off.
                if (filePointer < length) {
                    // Der Task ist nicht gestoppt
                    // Es wurden nicht neue bzw. mehr Daten empfangen
                    try {
                        outputStream.setLength(filePointer)
                    } catch (e: Throwable) {
                        logError(this, e)
                        error = ERROR_SET_SIZE
                    }
                }
                if (error == ERROR_OK) {
                    // Dateninhalt physisch auf die Festplatte schreiben... Haengt aber auch von der Hardware ab!
                    try {
                        // A failed sync is ignored; the data is already written and the sync is
                        // best effort.
                        outputStream.fd.sync()
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            }

            outputStream.close()
            this.buffer = null
            // A cancelled or failed download is deleted, so no half-written file is left behind.
            if (isCancelled || error != ERROR_OK)
                delete(file, true)
        } else {
            if (length != 0L) {
                try {
                    outputStream.setLength(0L)
                } catch (e: Throwable) {
                    logError(this, e)
                    error = ERROR_SET_SIZE
                }
                if (error == ERROR_OK) {
                    try {
                        outputStream.fd.sync()
                    } catch (e: Throwable) {
                        // ignore
                    }
                }
            }
            try {
                outputStream.close()
            } catch (e: Throwable) {
                logError(this, e)
            }
            if (error != ERROR_OK)
                delete(file, true)
        }
    }

    public companion object {

        /**
         * Es sind keine Fehler aufgetreten.
         */
        public const val ERROR_OK: Int = 0

        /**
         * Der Pfad existiert und ist keine Datei.
         */
        public const val ERROR_NOT_A_FILE: Int = 1

        /**
         * Der Pfad konnte nicht hergestellt werden.
         */
        public const val ERROR_UNRESOLVABLE_PATH: Int = 2

        /**
         * Auf dem Speichermedium war nicht genug Speicher, um die Ressource herunterzuladen.
         */
        public const val ERROR_NO_SPACE: Int = 3

        /**
         * Es wurde keine Datei angelegt bzw. (an einer vorhandenen, möglicherweise inkompletten)
         * Datei konnte nicht weitergeschrieben werden.
         */
        public const val ERROR_CREATE_OR_ACCESS_FILE: Int = 4

        /**
         * Es konnte zwar auf eine Datei zugegriffen werden, aber die Größe nicht geändert
         * (abgeschnitten) werden.
         */
        public const val ERROR_SET_SIZE: Int = 5

        /**
         * Es trat ein anderer Fehler beim Schreiben auf.
         */
        public const val ERROR_WRITING: Int = 6

        /**
         * @suppress
         */
        @JvmStatic
        @JvmName("create")
        @JvmOverloads
        public fun create(url: String, file: File, bufferSize: Int = 16384): HttpClientFileTask? {
            return try {
                object : HttpClientFileTask(file, bufferSize) {

                    /**
                     * After a redirect, lastResponseUrl takes precedence so retries go to the
                     * final location.
                     */
                    @get:Throws(MalformedURLException::class)
                    override val url: URL
                        get() = lastResponseUrl ?: url.toURL()
                }
            } catch (e: IOException) {
                logError(HttpClient.logLevel, HttpClient.logTag, e)
                null
            }
        }

        /**
         * Creates missing directories. If mkdirs fails and the path is still not a directory, it
         * removes the topmost directory it tried to create, but only if that directory is empty.
         */
        private fun mkdirs(path: File): Boolean {
            if (!path.exists()) {
                var needToDeleteCreatedDirs: File? = null
                var resolved: File? = path

                @Suppress("EmptyWhileBlock")
                while (resolved != null && !resolved.exists()) {
                    needToDeleteCreatedDirs = resolved
                    resolved = resolved.parentFile
                }
                // No existing ancestor at all means the path cannot be created.
                if (resolved == null) return false

                if (!path.mkdirs()) {
                    // A concurrent creator may have made the directory; that counts as success.
                    if (path.isDirectory) return true

                    needToDeleteCreatedDirs?.let { delete(it, true) }
                    return false
                }
            }
            return true
        }

        /**
         * With deleteOnlyEmpty set, a non-empty directory is left alone; otherwise its contents
         * are deleted recursively first.
         */
        private fun delete(path: File, deleteOnlyEmpty: Boolean) {
            if (path.exists()) {
                if (path.isDirectory) {
                    val files = path.listFiles()
                    if (!files.isNullOrEmpty()) {
                        if (deleteOnlyEmpty)
                            return
                        for (file in files)
                            delete(file, false)
                    }
                }
                path.delete()
            }
        }

        /**
         * Formatiert eine Byteanzahl mit binaeren Einheiten (KiB, MiB, ...).
         */
        private fun humanReadableByteCountBin(bytes: Long): String {
            // Long.MIN_VALUE has no positive abs, so it is clamped to MAX_VALUE.
            val absB = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else abs(bytes)
            if (absB < 1024) {
                return "$bytes B"
            }
            var value = absB
            val ci: CharacterIterator = StringCharacterIterator("KMGTPE")
            var i = 40
            // Each step shifts by 10 bits and moves to the next unit letter. Example: 1536 runs no
            // step and prints "1.5 KiB".
            while (i >= 0 && absB > 0xfffccccccccccccL shr i) {
                value = value shr 10
                ci.next()
                i -= 10
            }
            // Restores the sign for negative inputs such as a contentSize of -1.
            value *= bytes.sign.toLong()
            return String.format("%.1f %ciB", value / 1024.0, ci.current())
        }
    }

    /**
     * @suppress
     */
    @IntDef(
        flag = false, value = [
            ERROR_OK,
            ERROR_NOT_A_FILE,
            ERROR_UNRESOLVABLE_PATH,
            ERROR_NO_SPACE,
            ERROR_CREATE_OR_ACCESS_FILE,
            ERROR_SET_SIZE,
            ERROR_WRITING,
        ]
    )
    @Retention(AnnotationRetention.SOURCE)
    public annotation class HttpClientFileTaskError

}
