/*
 * Downloads text from a url through a TextLoadTask, parses it as JSON and finishes this Task2 with
 * either the parsed element or an RsError. The loader comes from LoadTaskFactory in load(), and
 * this task listens to its progress and finish signals. The loader's progress becomes this task's
 * progress, and its finish leads through parseJson and checkForError to onJsonReady. The loader
 * field is the shared state: doStart and doRetry fill it, doCancel cancels it, and doFinish
 * detaches the listeners and clears it. load() must run on the MP thread.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import rs.lib.mp.BuildFlags
import rs.lib.mp.ErrorReporter
import rs.lib.mp.RsError
import rs.lib.mp.Threads
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.load.LoadTaskFactory
import rs.lib.mp.load.TextLoadTask
import rs.lib.mp.locale.Translator
import rs.lib.mp.task.Task
import rs.lib.mp.task.Task2
import rs.lib.mp.task.TaskEvent

/**
 * Downloads a JSON document from the url and parses it.
 */
open class JsonDownloadTask(val url: String) : Task2() {
    /**
     * Assigned before the server-error check, so it can still hold the parsed document when the
     * task ends in an error.
     */
    var json: JsonElement? = null
        private set
    /**
     * Filled only when BuildFlags.isDebug is set, and otherwise stays null.
     */
    var rawJson: String? = null
        private set
    private var loader: TextLoadTask? = null
    /**
     * Read only in doStart and passed to the loader's setForced; a retry uses the flag given to
     * doRetry instead.
     */
    var forceReload: Boolean = false

    /**
     * Relays the loader's unit counts, so this task's progress mirrors the download.
     */
    private val progressListener: EventListener<Event> = EventListener<Event> { e: Event ->
        val event = e as TaskEvent
        progress(event.getUnits(), event.getTotalUnits())
    }

    private val finishListener: EventListener<Event> = EventListener<Event> { e: Event ->
        if (this.isCancelled) return@EventListener
        val event = e as TaskEvent
        val error = event.getTask().getError()
        if (error != null) {
            errorFinish(error)
            return@EventListener
        }
        val loader = getLoader() ?: throw IllegalStateException("Required value was null.")
        val loadedJson = loader.getText() ?: throw IllegalStateException("Required value was null.")
        parseJson(loadedJson)
    }

    init {
        name = "JsonDownloadTask, url=$url"
    }

    /**
     * The same listener instances are used here and in detachListeners, so remove() matches what
     * add() registered.
     */
    private fun attachListeners(loader: TextLoadTask) {
        loader.onProgressSignal.add(progressListener)
        loader.onFinishSignal.add(finishListener)
    }

    private fun detachListeners(loader: TextLoadTask) {
        loader.onProgressSignal.remove(progressListener)
        loader.onFinishSignal.remove(finishListener)
    }

    private fun load(force: Boolean) {
        Threads.getMpThreadController().checkThread() // we have to be sure that the thread is MP
        // If a loader already exists, listeners are reattached to it instead of starting a second
        // download.
        val loaderCopy = loader
        if (loaderCopy != null) {
            attachListeners(loaderCopy)
            return
        }

        val newLoader = LoadTaskFactory.instance.create(url)
        newLoader.setForced(force)
        newLoader.setLogName("JsonDownloadTask.name=$name")
        newLoader.setParentStack(constructionStack)
        attachListeners(newLoader)
        newLoader.start()
        // Stored only after start(), so a loader exists in the field only once its download is
        // underway.
        this.loader = newLoader
    }

    /**
     * Parse failures of either exception type and a null result each end in an RsError coded
     * "loadError"; only a successful parse that passes checkForError reaches onJsonReady.
     */
    private fun parseJson(text: String) {
        if (BuildFlags.isDebug) {
            this.rawJson = text
        }
        try {
            json = JsonHelper.parseJson(text)
        } catch (e: SerializationException) {
            errorFinish(RsError("loadError", Translator.translate("Error"), e.message))
            return
        } catch (e: IllegalStateException) {
            errorFinish(RsError("loadError", Translator.translate("Error"), e.message))
            return
        }
        val jsonCopy = this.json
        if (jsonCopy == null) {
            errorFinish(RsError("loadError", Translator.translate("Error"), "json is null"))
            return
        }
        // Only objects are checked for server errors; arrays and primitives go straight to
        // onJsonReady.
        if (jsonCopy is JsonObject) {
            val e = checkForError(jsonCopy)
            if (e != null) {
                errorFinish(e)
                return
            }
        }
        onJsonReady()
    }

    /**
     * Returns the error reported in the server response, or null if there is none.
     */
    private fun checkForError(json: JsonObject?): RsError? {
        // A "result" of "failure" is checked first and reported with the whole pretty-printed JSON
        // as details; otherwise an "error" object is reported with its "$t" string, which may be
        // null.
        if (json == null) throw RuntimeException("json is null, url=$url")
        val result = JsonHelper.getString(json, "result")
        if (result != null) {
            if (result == "failure") {
                val message = Translator.translate("Update error")
                val error = RsError("error", message)
                error.setDetails(JsonHelper.toPrettyString(json))
                return error
            }
        }
        val errorNode = JsonHelper.getJsonObject(json, "error")
        if (errorNode != null) {
            // this is $t format error
            val text = JsonHelper.getString(errorNode, "\$t")
            val message = Translator.translate("Update error")
            val error = RsError("error", message)
            error.setDetails(text)
            return error
        }
        return null
    }

    override fun doCancel() {
        val loader = this.loader
        // Cancels the running loader; its later finish is ignored because finishListener checks
        // isCancelled.
        if (loader != null) {
            loader.cancel()
            return
        }
        ErrorReporter.instance.report(IllegalStateException("myLoader is null"))
    }

    override fun doFinish(event: TaskEvent) {
        // Detaching and clearing the loader means a later retry builds a fresh loader rather than
        // reattaching to this one.
        val loader = this.loader
        if (loader != null) {
            detachListeners(loader)
            this.loader = null
        }
    }

    override fun doRetry(forced: Boolean) {
        // Clearing first makes load() create a new loader instead of reattaching to the finished
        // one.
        loader = null
        load(forced)
    }

    override fun doStart() {
        load(this.forceReload)
    }

    protected fun getLoader(): TextLoadTask? {
        return this.loader
    }

    /**
     * The default finishes the task; an override that does not call done() or errorFinish() leaves
     * the task unfinished.
     */
    protected open fun onJsonReady() {
        done()
    }

}
