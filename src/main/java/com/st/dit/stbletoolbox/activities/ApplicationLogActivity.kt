/*
 * Hosts the application's event log screen in a single fragment container. The fragment is built
 * with the app's event tracer, a file provider authority, level filtering and a formatter that
 * turns a message's context into text. A custom fragment factory is installed before
 * `super.onCreate`, so a fragment the system recreates gets the same constructor arguments. A back
 * press is first offered to any tracer fragment, and the activity only handles it when none of
 * them does.
 */
package com.st.dit.stbletoolbox.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory

import com.st.dit.etnamodule.common.EtnaApplicationTracer
import com.st.dit.etnamodule.fragments.EtnaApplicationTracerFragment
import com.st.dit.stbletoolbox.BLEApplication
import com.st.dit.stbletoolbox.R
import com.st.dit.stbletoolbox.common.ApplicationBLEEventTracer

class ApplicationLogActivity : AppCompatActivity() {

    private lateinit var applicationLogFragmentContainer: FrameLayout

    private val logTag = ApplicationLogActivity::class.simpleName

    /**
     * Resolved when the activity is constructed. `BLEApplication.instance` must already be set,
     * which holds once `Application.onCreate` has run.
     */
    private val applicationEventTracer: EtnaApplicationTracer<ApplicationBLEEventTracer.ContextKey> =
        BLEApplication.instance.applicationStore.applicationEventTracer

    private val authorityFileProvider: String = "com.st.dit.stbletoolbox.fileprovider"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before `super.onCreate`, because that call restores saved fragments through
        // the fragment manager's factory.
        supportFragmentManager.fragmentFactory = CustomFragmentFactory()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.application_log_layout)
        this.applicationLogFragmentContainer = findViewById(R.id.application_log_fragment_container)
        this.applicationLogFragmentContainer.visibility = View.VISIBLE
        this.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        this.openFragment()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow goes straight to the default back handling. It skips this class's
        // `onBackPressed`, so tracer fragments are not asked first.
        return if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        val fragments = supportFragmentManager.fragments
        val tracerFragments = fragments.filterIsInstance<EtnaApplicationTracerFragment<*>>()
        // The first fragment that returns true stops the others from being asked. If none does,
        // the default back behaviour runs.
        var handled = false
        for (fragment in tracerFragments)
            if (!handled) {
                handled = fragment.onBackPressed()
            }
        if (!handled)
            super.onBackPressed()
    }

    private fun openFragment() {
        val fragment = EtnaApplicationTracerFragment(
            enableLevelFiltering = true,
            applicationEventTracer = applicationEventTracer,
            authorityFileProvider = authorityFileProvider,
            contextFormatFunction = {
                BLEApplication.instance.applicationStore.etnaStringUtils.convertToString(
                    it
                )
            }
        )
        // `replace` removes any fragment already in the container before adding the new one.
        supportFragmentManager.beginTransaction()
            .replace(R.id.application_log_fragment_container, fragment)
            .commit()
    }

    /**
     * Gives the tracer fragment the same arguments as `openFragment`. Any other class name falls
     * back to the default reflective instantiation.
     */
    inner class CustomFragmentFactory : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
            return when (className) {
                EtnaApplicationTracerFragment::class.java.name -> EtnaApplicationTracerFragment(
                    enableLevelFiltering = true,
                    applicationEventTracer = applicationEventTracer,
                    authorityFileProvider = authorityFileProvider,
                    contextFormatFunction = {
                        BLEApplication.instance.applicationStore.etnaStringUtils.convertToString(
                            it
                        )
                    }
                )
                else -> super.instantiate(classLoader, className)
            }
        }
    }
}
