/*
 * The three theme choices, used as the type of the EtnaSettings theme.
 */
package com.st.dit.etnamodule.common

enum class EtnaTheme{System,Light,Dark}
