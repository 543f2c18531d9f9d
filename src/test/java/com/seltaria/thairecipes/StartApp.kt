/*
 * Finds the launch activity's class by reflection from the package manager's launch intent,
 * creates it through setup() and drains the main looper so posted work has run. The decor view is
 * then walked depth first for texts and drawn into a bitmap of its laid-out size.
 */
package com.seltaria.thairecipes

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.facebook.internal.FacebookInitProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here, as a device would: the manifest's launcher activity,
 * with the content providers created first. Prints the screen's texts and saves target/home.png (Maven runs it in target/).
 * Not part of the test run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // Gives the app's relative data directory a parent before anything writes there.
        File("data/data/" + app.packageName).mkdirs()
        // Created under the authority package name plus ".FacebookInitProvider" before the
        // activity, as a device creates providers first.
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, app.packageName + ".FacebookInitProvider")
        // Throws if the manifest declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // The launch intent is passed so the activity sees it through getIntent.
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        printTexts(screen)
        // Bitmap.createBitmap throws if the laid-out width or height is zero.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // Relative to the working directory, so under Maven it lands in target/.
        File("home.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/home.png")
    }

    private fun printTexts(view: View) {
        // A view that is not visible is skipped with all its children, even visible ones.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
