/*
 * Names an analytics event and carries its string key-value context to providers.
 */
package com.st.dit.etnaanalyticsmodule

interface EtnaAnalyticsEvent {
    var name: String
    var context: Map<String, String>
}
