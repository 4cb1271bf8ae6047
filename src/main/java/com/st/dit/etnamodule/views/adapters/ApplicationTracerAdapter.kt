/*
 * Shows the messages of an application tracer as a scrolling list of rows, with the newest message
 * at the top. The message list is chosen once when the adapter is built, either grouped by subject
 * or in full, and `setData` can later swap it out. Each row is built from one inflated layout
 * whose four text views are looked up once in the view holder. When a row is bound, its date,
 * time, title and detail are filled in. The detail is the message text followed by its context,
 * formatted by the caller's function.
 */
package com.st.dit.etnamodule.views.adapters

import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.st.dit.etnamodule.R
import com.st.dit.etnamodule.common.EtnaApplicationTracer
import com.st.dit.etnamodule.extensions.format
import com.st.dit.etnamodule.fragments.EtnaApplicationTracerFragment

class ApplicationTracerAdapter<M>(
    private val fragment: EtnaApplicationTracerFragment<M>,
    private var applicationTracer: EtnaApplicationTracer<M>,
    private val hideSameSubjectMessages: Boolean,
    private val contextFormatFunction: (HashMap<M, Any>) -> String?
) : RecyclerView.Adapter<ApplicationTracerAdapter<M>.ApplicationTracerViewHolder>() {

    /**
     * Kept in tracer order, oldest first. `getItem` reads it in reverse, and `setData` replaces it
     * as a whole.
     */
    private var applicationTracerMessages: List<EtnaApplicationTracer<M>.Message>

    init {
        applicationTracerMessages =
            if(hideSameSubjectMessages)
                // Grouping only happens here. A list passed to `setData` is shown as given.
                applicationTracer.groupSimilarMessages()
            else
                applicationTracer.getMessages()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ApplicationTracerViewHolder {
        val view = fragment.layoutInflater
            .inflate(R.layout.application_log_row_layout, parent, false)
        return ApplicationTracerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return applicationTracerMessages.size
    }

    private fun getItem(position: Int): EtnaApplicationTracer<M>.Message {
        // Builds a reversed copy on every call. For example, with 3 messages, position 0 maps to
        // index 2, which is the last stored message.
        return applicationTracerMessages.reversed()[position]
    }

    override fun onBindViewHolder(holder: ApplicationTracerViewHolder, position: Int) {
        val appLog = getItem(position)
        // The same timestamp fills two views, one with the date part and one with the time part.
        holder.applicationLogDateView.text = appLog.date.format("yyyy-MM-dd")
        holder.applicationLogTimeView.text = appLog.date.format("HH:mm:ss")
        holder.applicationLogTitle.text = appLog.message
        holder.applicationLogDetail.text = this.buildAppLogDetail(appLog)
    }

    private fun buildAppLogDetail(appTracerMessage: EtnaApplicationTracer<M>.Message): String {
        val message = appTracerMessage.message
        val context = appTracerMessage.context
        // A null or empty context leaves just the message. Otherwise the formatted context is
        // appended with no separator.
        return if(context != null && context.isNotEmpty())
            message + contextFormatFunction(context)
        else
            message
    }

    fun setData(data: List<EtnaApplicationTracer<M>.Message>) {
        applicationTracerMessages = data
        // Every row is redrawn because the whole list may have changed.
        notifyDataSetChanged()
    }

    @Suppress("MemberVisibilityCanBePrivate")
    inner class ApplicationTracerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val applicationLogDateView: AppCompatTextView = itemView.findViewById(R.id.application_log_date)
        val applicationLogTimeView: AppCompatTextView = itemView.findViewById(R.id.application_log_time)
        val applicationLogTitle: AppCompatTextView = itemView.findViewById(R.id.application_log_title)
        val applicationLogDetail: AppCompatTextView = itemView.findViewById(R.id.application_log_detail)
    }
}
