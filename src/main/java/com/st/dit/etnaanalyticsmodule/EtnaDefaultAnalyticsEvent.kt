/*
 * Plain event holding a mutable name and context map, used by the manager's string overload.
 */
package com.st.dit.etnaanalyticsmodule

class EtnaDefaultAnalyticsEvent(override var name: String, override var context: Map<String, String>) : EtnaAnalyticsEvent
