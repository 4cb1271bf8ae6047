package com.st.dit.etnamodule.settings

/**
 * Has no members; it only tags preferences belonging to this module.
 */
interface EtnaPreference { //marker interface to identify etna preferences.
}
