/*
 * Keeps a bounded in-memory log of messages, each tagged with a subject, a level and a context
 * map, and discards the oldest entries once maxSize is exceeded. Each accepted message posts
 * onAddMessage to the given handler, so the listener runs on that handler's thread. Subclasses
 * supply the MIME type and the sharing of the log as a Uri. groupSimilarMessages gives a condensed
 * view without changing the stored list.
 */
package com.st.dit.etnamodule.common

import android.content.Context
import android.net.Uri
import android.os.Handler
import java.util.Date
import java.util.UUID

abstract class EtnaApplicationTracer<M>(
    handler: Handler,
    maxSize: Int
) {
    abstract fun share(context: Context, handler: Handler): EtnaPromise<Uri>

    abstract fun getMimeType(): String

    enum class Level(private val id: String) {
        Debug("debug"), Error("error")
    }

    inner class Message(
        val id: String = UUID.randomUUID().toString(),
        val date: Date = Date(),
        val message: String,
        val context: HashMap<M, Any>,
        val subject: String,
        val level: Level = Level.Debug
    )

    var onAddMessage: (() -> Unit)? = null

    private val messages: ArrayList<Message> = ArrayList()
    private val mHandler: Handler

    /**
     * The constructor argument replaces this initial value in init.
     */
    private var maxSize: Int = 100

    init {
        mHandler = handler
        this.maxSize = maxSize
    }

    var enabled = true

    // Returns a copy of the messages
    fun getMessages(): ArrayList<Message> {
        val list = ArrayList<Message>();
        list.addAll(messages)

        return list
    }


    fun addMessage(
        message: String,
        context: HashMap<M, Any> = HashMap(),
        filter: String,
        level: Level = Level.Debug
    ) {
        // While disabled, messages are dropped and no callback is posted.
        if (!enabled) {
            return
        }

        this.messages.add(
            Message(
                id = UUID.randomUUID().toString(), date = Date(),
                message = message,
                context = context,
                subject = filter,
                level = level
            )
        )

        removeOverflow()

        mHandler.post {
            onAddMessage?.invoke()
        }
    }

    /**
     * Shrinking the limit trims the oldest messages at once; raising it does not restore messages
     * already dropped.
     */
    fun updateMaxSize(size: Int) {
        maxSize = size
        removeOverflow()
    }

    fun clear() {
        // Clearing the list does not notify onAddMessage.
        messages.clear()
    }

    private fun removeOverflow() {
        // With maxSize 100 and 103 messages, overflow is 3, so indexes 0 to 2 (the oldest) are
        // removed.
        val overflow = messages.size - maxSize;

        if (overflow > 0) {
            this.messages.subList(0, overflow).clear();
        }
    }

    /**
     * Collapses each run of consecutive messages with the same text and subject into the run's
     * last message, while non-adjacent repeats are kept. For example, A, A, B, A becomes the
     * second A, B, A.
     */
    fun groupSimilarMessages(): ArrayList<Message> {
        val newList = ArrayList<Message>();

        for (message in this.messages) {
            val previous = newList.lastOrNull();

            if (previous != null && previous.message == message.message && previous.subject == message.subject) {
                newList.removeAt(newList.size - 1);
            }

            newList.add(message)
        }

        return newList
    }
}
