/*
 * Runs the whole app through Compose UI tests under Robolectric. Nodes are found by their visible
 * text, and back presses go through the activity's dispatcher. Two rules run in order: the watcher
 * first clears the view-model factory's cached Application and stores the backend address through
 * ChatViewModel.setBaseUrl, and only then does the compose rule launch MainActivity, which starts
 * out pointed at that address. until, shows and gone poll the semantics tree between idle waits
 * until a text count meets a condition, or they throw once the timeout passes.
 */
package com.rallafen.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.rallafen.app.ui.Palettes
import com.rallafen.app.ui.Pet
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app as a user meets it: MainActivity with ZhuayinApp against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * JUnit builds a new instance for each test, so this starts at Backend.url every time and is
     * switched only for one test.
     */
    private var server = Backend.url

    @get:Rule(order = 0)
    val backend = object : TestWatcher() {
        override fun starting(d: Description) {
            // The view-model factory keeps the first test's Application in a static field; a real
            // process has one Application, so each test starts without it.
            ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
                .apply { isAccessible = true }.set(null, null)
            // Tests whose names begin with "update" talk to the backend that announces version 2.
            if (d.methodName.startsWith("update")) server = Backend.newer
            // The address is saved before the compose rule creates the activity, so the app's
            // first requests already go to this server.
            ChatViewModel(ApplicationProvider.getApplicationContext()).setBaseUrl(server)
        }
    }

    /**
     * Order 1 makes the activity start only after the watcher has set the address.
     */
    @get:Rule(order = 1)
    val app = createAndroidComposeRule<MainActivity>()

    /** Lets the app run (idling the main looper, where results land) until [cond] holds. */
    private fun until(timeout: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            // Waiting for idle first lets pending recompositions and main-looper results land
            // before the condition is read.
            app.waitForIdle()
            if (cond()) return
            // On timeout, check throws IllegalStateException and the test fails.
            check(System.currentTimeMillis() < end) { "timed out" }
            // The short sleep gives background network work time to finish between polls.
            Thread.sleep(20)
        }
    }

    /**
     * Matching substrings lets one label count even inside longer text, such as the "关于" prefix of
     * a chat reply.
     */
    private fun count(text: String) = app.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun shows(text: String, timeout: Long = 20_000) = until(timeout) { count(text) > 0 }

    private fun gone(text: String) = until { count(text) == 0 }

    /**
     * onNodeWithText needs exactly one match. A text that appears more than once has to be picked
     * out of onAllNodesWithText instead.
     */
    private fun click(text: String) = app.onNodeWithText(text).performClick()

    /**
     * The dispatcher is called on the UI thread.
     */
    private fun back() = app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun startsOnTheThreeTabs() {
        shows("毛孩社区")
        click("化验单"); shows("拍一张化验单")
        click("我的"); shows("登录爪印")
        click("社区"); shows("毛孩社区")
    }

    @Test
    fun aWrongPasswordOnTheProfileTabShowsTheServersReason() {
        click("我的")
        // Each field is found by its set-text action together with its label. The random username
        // matches no account.
        app.onNode(hasSetTextAction() and hasText("用户名")).performTextReplacement("nobody${System.nanoTime()}")
        app.onNode(hasSetTextAction() and hasText("密码")).performTextReplacement("whatever")
        click("登录")
        shows("用户名或密码错误")
    }

    @Test
    fun eachOverlayOpensAndBackClosesIt() {
        click("我的")
        // Each pair is an entry on the profile tab and a text that only its page shows. It reads
        // "关注 0" because a fresh user follows nobody.
        for ((entry, page) in listOf("设置" to "主题色", "私信" to "还没有私信", "举报记录" to "还没有举报记录",
            "关注 0" to "还没有关注任何人", "粉丝" to "还没有粉丝")) {
            click(entry); shows(page)
            // gone confirms that back closed the overlay and did not leave it open under something
            // else.
            back(); gone(page)
        }
        // After every overlay has been closed, the profile tab itself is still showing.
        shows("登录爪印")
    }

    @Test
    fun aLikeFromTheFeedCountsAndAnotherUsersPageOpensWithFollowAndMessage() {
        val post = kotlinx.coroutines.runBlocking {
            // A client with its own device id publishes the post, so the post belongs to another
            // user.
            com.rallafen.app.data.CommunityClient(server, "feed-${System.nanoTime()}").publish("晒晒我家猫", "猫")
        }
        // ViewModelProvider(activity) returns the instance the screen uses, so this refresh
        // reaches the feed on screen.
        app.activity.let { ViewModelProvider(it)[CommunityViewModel::class.java].refresh() }
        shows("晒晒我家猫")
        // The newest post comes first: scroll up to it and like the topmost one.
        app.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        val likes = app.onAllNodesWithText("♡ 0")
        // A lazy list can hold "♡ 0" nodes with zero height. Only those with a height are
        // candidates, and the one nearest the top belongs to the newest post.
        val shown = likes.fetchSemanticsNodes().withIndex().filter { it.value.boundsInRoot.height > 0 }
        likes[shown.minBy { it.value.boundsInRoot.top }.index].performClick()
        shows("♥ 1")
        // The author's page shows 1 post and 0 moments.
        click(post.nickname); shows("帖子 1 · 动态 0")
        // Following raises the author's follower count to 1.
        click("关注"); shows("粉丝 1")
        click("私信"); shows("说点什么…")
        app.onNode(hasSetTextAction()).performTextReplacement("周末一起遛狗吗")
        click("发送"); shows("周末一起遛狗吗")
        back(); gone("说点什么…")
        // Two backs close the message page and then the user page.
        back(); gone("粉丝 1")
    }

    @Test
    fun aChosenPaletteRecoloursTheAppAndIsKeptAfterARestart() {
        // "主题色" matches more than one node, so the first one is taken. Palette 1 is then chosen.
        click("我的"); click("设置"); app.onAllNodesWithText("主题色")[0].performClick(); click("薄荷绿")
        // Pet holds the colours the app draws with, and it changes as soon as the palette is
        // picked.
        until { Pet.primary == Palettes.byId(1).primary }
        // A restart: a new process starts with Pet's default colours, then a new activity.
        Pet.apply(Palettes.byId(0))
        app.activityRule.scenario.recreate()
        // Pet was reset to palette 0 before the recreation, so only the stored choice can bring
        // palette 1 back.
        click("我的"); click("设置"); shows("薄荷绿")
        assertEquals(Palettes.byId(1).primary, Pet.primary)
    }

    @Test
    fun theHiddenServerEditorSetsWhereTheNextRequestsGo() {
        val other = Backend.newer
        kotlinx.coroutines.runBlocking {
            // This post exists only on the other server, so seeing it in the feed proves that
            // requests moved there.
            com.rallafen.app.data.CommunityClient(other, "other-${System.nanoTime()}").publish("另一台服务器上的帖子", "")
        }
        click("我的"); click("设置")
        // Five taps on the version row open the server editor.
        repeat(5) { click("版本") }
        shows("修改服务器地址")
        // The address field is found by the address it currently shows.
        app.onNode(hasSetTextAction() and hasText(server)).performTextReplacement(other)
        click("保存")
        back()
        click("社区"); shows("另一台服务器上的帖子")
        // The editor stores the address under "base_url" in the "rallafen" preferences, the key
        // FeedTest writes directly.
        assertEquals(other, app.activity.getSharedPreferences("rallafen", 0).getString("base_url", null))
    }

    @Test
    fun updateDialogShowsTheNewerVersionAndIsDismissed() {
        // The watcher pointed this test at Backend.newer, whose version name is "1.$versionCode.0"
        // with code 2, that is 1.2.0.
        shows("发现新版本 1.2.0")
        shows("修复了一些问题")
        click("以后再说")
        gone("发现新版本 1.2.0")
    }

    @Test
    fun theChatPageStreamsAReplyAndAnEmptyQuestionSendsNothing() {
        click("问问")
        // The field is still empty, so this send should add nothing.
        click("发送")
        app.waitForIdle()
        // A reply would begin with "关于", so a count of 0 shows that no question was sent.
        assertEquals(0, count("关于"))
        app.onNode(hasSetTextAction()).performTextReplacement("饮水机亮 W02")
        click("发送")
        shows("滤芯需更换")
        // The reference to fault code W02 is shown with a paperclip.
        shows("📎 W02")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp") // room for the whole result; a dialog with a text field would freeze at a set size
    fun aLabSheetPickedOnTheLabTabShowsItsItemsAndInterpretation() {
        click("化验单"); click("从相册选择")
        val picked = File(app.activity.cacheDir, "picked.png")
        // The sample sheet is copied into the cache so that a file uri can be handed back.
        picked.writeBytes(javaClass.getResourceAsStream("/lab-sheet.png")!!.readBytes())
        val request = shadowOf(app.activity).nextStartedActivityForResult
        // The picker's pending request is answered with RESULT_OK and the file's uri as its data.
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // OCR and interpretation take longer, hence the 40-second timeout.
        shows("3 项异常", 40_000)
        shows("Doudou")
        shows("3 项指标不在参考范围内", 40_000)
        // The match is on a substring because the save button's label holds more than "保存到".
        app.onNodeWithText("保存到", substring = true).performClick(); shows("已保存")
        // The profile lists the saved report with its date, 5 items and 3 abnormal ones.
        click("我的"); shows("2025-03-02 · 5 项 · 异常 3")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aLabSheetTakenWithTheCameraButtonIsAnalyzedAfterARotation() {
        click("化验单"); click("拍照识别")
        // The camera writes the photo to the uri it is handed, then answers RESULT_OK.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        // The camera intent carries the target uri in EXTRA_OUTPUT, and the test writes the image
        // there as a camera app would.
        val photo = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        app.activity.contentResolver.openOutputStream(photo)!!.use {
            it.write(javaClass.getResourceAsStream("/lab-sheet.png")!!.readBytes())
        }
        // A rotation while the camera is open recreates the activity before the answer arrives.
        app.activityRule.scenario.recreate()
        // After recreation the result is dispatched through the new activity's registry under the
        // original request code. The data intent stays empty because the photo sits at the uri
        // handed over earlier.
        app.runOnUiThread { app.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent()) }
        shows("3 项异常", 40_000)
        shows("3 项指标不在参考范围内", 40_000)
    }
}
