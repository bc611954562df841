package tw.com.syrovel

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.util.Date
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Resets the app's file-level state, which outlives a test in Robolectric's sandbox, then starts
 * the monitor API stand-in and points the app's API setting at it. At the end it runs what waits on
 * the main looper: Robolectric drops it, and Compose's state updates would stall in later tests.
 */
class MonitorApiRule : ExternalResource() {
    lateinit var stub: MonitorApiStub

    override fun before() {
        // Order 0 in the tests makes these resets happen before the compose rule launches
        // MainActivity.
        userData = null
        device = null
        loginToken = ""
        userViewModel = UserViewModel()
        deviceOnlineTime = 0
        lastOnlineTimeTotal = 0
        periodToWrite = 0
        timeToWrite = 0
        rebootTime = 0
        errorString = ""
        initTime = Date()
        // A new server per test, on a port the OS picks and reloaded from monitor-api.json, so
        // posted updates never reach the next test.
        stub = MonitorApiStub().start()
        apiBaseUrl = stub.url
    }

    override fun after() {
        shadowOf(Looper.getMainLooper()).idle()
        stub.stop()
    }
}

/** Idles the main looper, where the app's answers from the API land, until [condition] holds. */
fun await(condition: () -> Boolean) {
    // A condition that already holds returns at once, without idling.
    val deadline = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // Answers come from other threads; the short sleep lets them post before the next idle.
        Thread.sleep(10)
    }
}

/** Waits, idling the app as it goes, until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Types the account and password into the Login screen and taps 登入, as a user does. */
fun ComposeTestRule.logIn(id: String, password: String) {
    onNodeWithText("帳號").performTextInput(id)
    onNodeWithText("密碼").performTextInput(password)
    onNodeWithText("登入").performClick()
}
