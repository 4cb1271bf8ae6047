package com.st.dit.etnamodule.settings

/**
 * Has no members; it only tags application-specific preferences.
 */
interface EtnaApplicationCustomPreference{ //marker interface to identify application custom preference from etna preferences.
}
