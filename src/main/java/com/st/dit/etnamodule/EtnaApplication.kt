/*
 * Application subclass that receives the shared settings and store through initialize, keeps them,
 * then initializes the settings with this application before initializing the store.
 */
package com.st.dit.etnamodule

import android.app.Application
import com.st.dit.etnamodule.common.EtnaSettings
import com.st.dit.etnamodule.common.EtnaStore

open class EtnaApplication<M> :
    Application() {
    lateinit var settings: EtnaSettings
        private set
    lateinit var store: EtnaStore<M>
        private set

    fun initialize(
        settings: EtnaSettings, store: EtnaStore<M>
    ) {
        this.settings = settings
        this.store = store

        this.settings.initialize(this)
        this.store.initialize()
    }
}
