/*
 * Builds worker tasks for disk writes. The text write goes through a temporary file beside the
 * target.
 */
package rs.lib.mp.disk

import java.io.File

/** Makes the tasks that read and write the disk off the main thread. */
class DiskTaskFactory {
    fun createTextWriteTask(path: String, text: String?): WorkerTask<Any> = object : WorkerTask<Any>() {
        override fun doRun() {
            val file = File(path)
            file.parentFile?.mkdirs()
            // Writing to path.tmp and then renaming means a failed write never reaches the target,
            // so the old file stays as it was.
            val tmp = File("$path.tmp")
            // Null text writes an empty file, and Kotlin's writeText encodes UTF-8.
            tmp.writeText(text ?: "")
            // renameTo reports failure only by returning false, so the failure is turned into an
            // exception.
            if (!tmp.renameTo(file)) throw IllegalStateException("can't rename $tmp to $file")
        }
    }

    companion object {
        @JvmField
        val instance = DiskTaskFactory()
    }
}
