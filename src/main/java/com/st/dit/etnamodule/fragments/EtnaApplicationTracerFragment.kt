/*
 * Shows an EtnaApplicationTracer's messages in a RecyclerView through ApplicationTracerAdapter,
 * and lets the user filter, group, clear and share them. Every view update goes through refresh,
 * which takes raw or grouped messages from the tracer, applies the level filter and hands the
 * result to the adapter. The tracer's onAddMessage hook is set in onResume and cleared in onPause,
 * so only a resumed page refreshes on new messages. Each menu choice changes the level or grouping
 * field, then refreshes the list and rebuilds the menu so its check marks follow. onBackPressed
 * does the same to leave a level filter, and the host activity has to call it.
 */
package com.st.dit.etnamodule.fragments

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.st.dit.etnamodule.R
import com.st.dit.etnamodule.common.EtnaApplicationTracer
import com.st.dit.etnamodule.views.adapters.ApplicationTracerAdapter
import java.io.File

/**
 * The event log page: the tracer's messages newest first, optionally of one level only or with
 * similar consecutive messages grouped, with clear and share in the options menu.
 */
class EtnaApplicationTracerFragment<M>(
    private val enableLevelFiltering: Boolean,
    private val applicationEventTracer: EtnaApplicationTracer<M>,
    private val authorityFileProvider: String,
    private val contextFormatFunction: (HashMap<M, Any>) -> String?
) : Fragment() {

    private lateinit var adapter: ApplicationTracerAdapter<M>

    // null shows every level.
    private var level: EtnaApplicationTracer.Level? = null
    /**
     * Neither choice is saved in the instance state, so a recreated fragment starts with all
     * levels shown and ungrouped.
     */
    private var groupSimilarMessages = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call the options menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout's root must itself be a RecyclerView or the cast fails. attachToRoot is false
        // because the fragment manager adds the returned view.
        val recyclerView = inflater.inflate(
            R.layout.etna_application_tracer_fragment_layout,
            container,
            false
        ) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        // A new adapter is made with each new view. refresh needs it, and it exists by onResume
        // because onCreateView has already run.
        adapter = ApplicationTracerAdapter(
            this,
            applicationEventTracer,
            groupSimilarMessages,
            contextFormatFunction
        )
        recyclerView.adapter = adapter
        return recyclerView
    }

    override fun onResume() {
        super.onResume()
        // Messages added while the page was away are picked up here.
        applicationEventTracer.onAddMessage = { refresh() }
        refresh()
    }

    override fun onPause() {
        super.onPause()
        // Drops the hook so the tracer no longer refreshes a page that is not in the foreground.
        applicationEventTracer.onAddMessage = null
    }

    /**
     * The adapter shows the list it is given in reverse, so the newest message comes first.
     */
    private fun refresh() {
        val messages =
            if (groupSimilarMessages)
                applicationEventTracer.groupSimilarMessages()
            else
                applicationEventTracer.getMessages()
        // The filter runs after grouping. With level Error only Error entries stay, and with null
        // every entry stays.
        adapter.setData(messages.filter { level == null || it.level == level })
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.etna_application_tracer_menu, menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // With level filtering disabled the level submenu is hidden, so the menu cannot move level
        // away from null.
        menu.findItem(R.id.etna_application_tracer_level).isVisible = enableLevelFiltering
        menu.findItem(R.id.etna_application_tracer_group).isChecked = groupSimilarMessages
        // The when is an expression over every Level plus null, so a new Level value needs a
        // branch and a menu item here before this compiles.
        menu.findItem(
            when (level) {
                EtnaApplicationTracer.Level.Debug -> R.id.etna_application_tracer_level_debug
                EtnaApplicationTracer.Level.Error -> R.id.etna_application_tracer_level_error
                null -> R.id.etna_application_tracer_level_all
            }
        ).isChecked = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.etna_application_tracer_share -> share()
            R.id.etna_application_tracer_clear -> applicationEventTracer.clear()
            R.id.etna_application_tracer_group -> groupSimilarMessages = !groupSimilarMessages
            R.id.etna_application_tracer_level_all -> level = null
            R.id.etna_application_tracer_level_debug -> level = EtnaApplicationTracer.Level.Debug
            R.id.etna_application_tracer_level_error -> level = EtnaApplicationTracer.Level.Error
            else -> return super.onOptionsItemSelected(item)
        }
        // Runs for every handled item, share and clear included, so the list shows the new state
        // at once. invalidateOptionsMenu makes the menu re-run onPrepareOptionsMenu so its check
        // marks follow.
        refresh()
        activity?.invalidateOptionsMenu()
        return true
    }

    /**
     * An active level filter is closed first and Back is handled; without one the activity goes
     * back.
     */
    fun onBackPressed(): Boolean {
        // This is not a Fragment override. The host has to forward Back here and go back itself
        // only when this returns false.
        if (level == null)
            return false
        level = null
        refresh()
        activity?.invalidateOptionsMenu()
        return true
    }

    private fun share() {
        val context = requireContext()
        // The tracer produces the shared content asynchronously, and both its success and its
        // failure end in this method's handlers.
        applicationEventTracer.share(context, Handler(Looper.getMainLooper()))
            .onResolved { uri ->
                try {
                    // A file the tracer wrote is handed out through the app's FileProvider.
                    val sharedUri =
                        if (uri.scheme == ContentResolver.SCHEME_CONTENT)
                            uri
                        else
                            FileProvider.getUriForFile(context, authorityFileProvider, File(uri.path!!))
                    // FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read the content URI
                    // without a permission of its own.
                    val intent = Intent(Intent.ACTION_SEND)
                        .setType(applicationEventTracer.getMimeType())
                        .putExtra(Intent.EXTRA_STREAM, sharedUri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    context.startActivity(
                        Intent.createChooser(intent, context.getString(R.string.etna_application_tracer_share))
                    )
                } catch (e: Exception) {
                    // Catches a null path, a file outside the FileProvider's configured paths
                    // (which getUriForFile rejects) and a failed startActivity alike.
                    showShareError(context, e)
                }
            }
            .onRejected { showShareError(context, it) }
    }

    private fun showShareError(context: Context, error: Throwable) {
        // A null localizedMessage becomes an empty string in the text.
        Toast.makeText(
            context,
            context.getString(R.string.etna_application_tracer_share_error, error.localizedMessage ?: ""),
            Toast.LENGTH_LONG
        ).show()
    }
}
