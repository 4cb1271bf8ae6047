/*
 * Sets up the application when the process starts. It publishes itself as a static instance and
 * initializes the base class with this app's settings and store. It then sets up the map utilities
 * and applies the saved theme.
 */
package com.st.dit.stbletoolbox

import android.util.Log

import com.st.dit.etnablemodule.utils.MapUtilsFactory
import com.st.dit.etnamodule.EtnaApplication
import com.st.dit.etnamodule.settings.EtnaThemeUtils
import com.st.dit.stbletoolbox.common.ApplicationBLEEventTracer
import com.st.dit.stbletoolbox.common.ApplicationSettings
import com.st.dit.stbletoolbox.common.ApplicationStore

class BLEApplication : EtnaApplication<ApplicationBLEEventTracer.ContextKey>() {

    private val tag: String = "BLEApplication"

    override fun onCreate() {
        super.onCreate()
        Log.d(tag, "on create")
        // This is set first. Reading `instance` before `onCreate` has run throws
        // `UninitializedPropertyAccessException`.
        instance = this
        initialize(ApplicationSettings(), ApplicationStore(this))
        MapUtilsFactory.instance.initialize(this)
        // The theme is applied only after `initialize` has been given the settings.
        EtnaThemeUtils.changeTheme(settings.theme)
    }

    /**
     * This cast holds because `onCreate` passes an `ApplicationStore` to `initialize`.
     */
    val applicationStore: ApplicationStore
        get() = store as ApplicationStore

    val applicationSettings: ApplicationSettings
        get() = settings as ApplicationSettings

    companion object {
        // Static instance
        lateinit var instance : BLEApplication
    }

}
