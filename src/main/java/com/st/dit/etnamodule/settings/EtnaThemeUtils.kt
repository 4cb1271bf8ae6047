package com.st.dit.etnamodule.settings

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode
import com.st.dit.etnamodule.common.EtnaTheme

class EtnaThemeUtils {
    companion object{
        /**
         * Change theme to the application
         */
        fun changeTheme(etnaTheme: EtnaTheme){
            // setDefaultNightMode applies app-wide, not only to the current activity.
            when(etnaTheme){
                EtnaTheme.System -> {
                    setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                }
                EtnaTheme.Light -> {
                    setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                }
                EtnaTheme.Dark -> {
                    setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

            }
        }

        /**
         * Change theme to the application
         * @param etnaTheme name of the theme to set. The value must match into [EtnaTheme]
         */
        fun changeTheme(etnaTheme: String){
            try{
                val theme = EtnaTheme.valueOf(etnaTheme)
                changeTheme(theme)
            }
            catch (ex: Exception){
                // valueOf is exact and case-sensitive: "Dark" matches, "dark" throws. Unknown
                // names fall back to following the system.
                setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }


        }
    }
}
