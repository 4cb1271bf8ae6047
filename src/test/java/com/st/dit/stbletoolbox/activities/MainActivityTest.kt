package com.st.dit.stbletoolbox.activities

import com.st.dit.stbletoolbox.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnThePeripheralListAndScans() {
        val activity = AppHost.launch().get()
        AppHost.answerPrompts(activity)

        assertTrue(activity is MainActivity)
        assertEquals(listOf("None", "RSSI", "Name", "Manufacturer", "0 devices"),
            AppHost.visibleTexts(activity).filter { it != activity.title })
        assertEquals(listOf("Search", "Stop scan", "Settings", "Application log"), AppHost.visibleMenuItems(activity))
    }
}
