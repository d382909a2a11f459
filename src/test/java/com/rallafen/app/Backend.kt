package com.rallafen.app

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.rallafen.app.data.CommunityClient
import java.net.ServerSocket
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in backend of stubs/server on 127.0.0.2 (not a host that ChatViewModel migrates away). */
object Backend {
    val url: String by lazy { start(versionCode = 1) }

    /** A second backend that announces version 2, newer than the installed app. */
    val newer: String by lazy { start(versionCode = 2) }

    fun start(versionCode: Int): String {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder(
            "python3", "stubs/server/backend.py", "--host", "127.0.0.2", "--port", "$port",
            "--version-code", "$versionCode", "--version-name", "1.$versionCode.0",
        ).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        check(process.inputStream.bufferedReader().readLine().orEmpty().contains("backend")) { "backend did not start" }
        return "http://127.0.0.2:$port"
    }
}

/** Idles the paused main looper (where viewModelScope runs) until [cond] holds. */
fun await(timeoutMs: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(10)
    }
}

/** A value that a callback fills in later. */
class Result<T> {
    var done = false
    var value: T? = null
    val set: (T) -> Unit = { value = it; done = true }
    fun get(): T? { await { done }; return value }
}

abstract class BackendTest {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Saves the backend's address through the app's own setting, as the Settings page does. */
    @Before
    fun pointAtBackend() {
        ChatViewModel(app).setBaseUrl(Backend.url)
    }

    /** A view model whose first loads have landed, so none of them overwrites what a test does next. */
    fun viewModel() = CommunityViewModel(app).also { vm -> vm.waitFor { !it.loading && it.me != null && it.inviteCode.isNotEmpty() } }

    fun CommunityViewModel.waitFor(cond: (CommunityUiState) -> Boolean): CommunityUiState {
        await { cond(state.value) }
        return state.value
    }

    /** Another person on another device, talking to the backend through the app's client. */
    fun stranger(): CommunityClient = CommunityClient(Backend.url, "device-${UUID.randomUUID()}")

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }
}
