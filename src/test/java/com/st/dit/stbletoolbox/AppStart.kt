package com.st.dit.stbletoolbox

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * README's start command (`mvn test -Dtest=AppStart`): launches the app as the host would, lets the
 * main looper run, allows what the app asks for, prints the screen's visible texts and its menu, and
 * saves a screenshot to target/app-start.png. The default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        val activity = AppHost.launch().get()
        AppHost.answerPrompts(activity)
        println("Screen: ${activity.javaClass.simpleName}")
        AppHost.visibleTexts(activity).forEach { println("  $it") }
        println("Menu: ${AppHost.visibleMenuItems(activity)}")

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app-start.png")
    }
}
