/*
 * Builds an analytics manager over two providers, an Azure one tied to the Application and a
 * console one, in that order.
 */
package com.st.dit.stbletoolbox.analytics

import android.app.Application
import com.st.dit.etnaanalyticsmodule.EtnaAnalyticsManager
import com.st.dit.etnaanalyticsmodule.EtnaAnalyticsProvider
import com.st.dit.etnaanalyticsmodule.EtnaAzureAnalytics
import com.st.dit.etnaanalyticsmodule.EtnaConsoleAnalytics

class EtnaAnalyticsFactory{
    companion object{
        fun create(application: Application) : EtnaAnalyticsManager {
            val providers = arrayListOf<EtnaAnalyticsProvider>(
                    EtnaAzureAnalytics("YOUR_AZURE_ANALYTICS_APP_ID", true, application),
                    EtnaConsoleAnalytics())
            return EtnaAnalyticsManager(providers)
        }
    }
}
