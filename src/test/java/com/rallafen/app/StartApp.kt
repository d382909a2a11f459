/*
 * Saves the backend address before the activity exists, then waits until the community state has
 * finished loading and holds a non-null me. It then writes the Compose semantics tree as text and
 * draws the window into a PNG. The rule orders make sure the setting is saved before MainActivity
 * launches.
 */
package com.rallafen.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (tools/start.sh): saves the backend's address through the app's own
 * setting, launches MainActivity with ZhuayinApp, and writes what the first screen shows to
 * target/start/main-screen.txt (and main-screen.png where native graphics draws it).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    /**
     * Order 0 runs before the compose rule, so the saved address is already in place when
     * MainActivity starts.
     */
    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() {
            // The backend.url system property must be set, or the non-null assertion throws here.
            ChatViewModel(ApplicationProvider.getApplicationContext()).setBaseUrl(System.getProperty("backend.url")!!)
        }
    }

    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val vm = ViewModelProvider(app.activity)[CommunityViewModel::class.java]
        // Fails after 20 seconds if loading never ends or me stays null.
        app.waitUntil(20_000) { !vm.state.value.loading && vm.state.value.me != null }
        app.waitForIdle()
        val out = File("target/start").apply { mkdirs() }
        File(out, "main-screen.txt").writeText(app.onRoot(useUnmergedTree = true).printToString(maxDepth = 40))
        val view = app.activity.window.decorView
        // createBitmap rejects a zero width or height, so this needs a decor view that has been
        // laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(out, "main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("main screen written to ${out.absolutePath}")
    }
}
