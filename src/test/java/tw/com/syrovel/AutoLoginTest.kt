/*
 * Checks that a start with credentials in the "mySettings" preferences goes straight to the
 * dashboard only when a device id was saved as well. Each test writes the preferences before
 * launching MainActivity, so these tests use an empty compose rule and launch the activity
 * themselves. MonitorApiRule (order 0) has already set the server address and reset app state by
 * then.
 */
package tw.com.syrovel

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoLoginTest {
    @get:Rule(order = 0)
    val api = MonitorApiRule()

    @get:Rule(order = 1)
    val rule = createEmptyComposeRule()

    private fun save(vararg settings: Pair<String, String>) {
        val editor = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("mySettings", Context.MODE_PRIVATE).edit()
        for ((key, value) in settings) editor.putString(key, value)
        // commit writes synchronously, so the values are in place before the activity launched on
        // the next line reads them.
        editor.commit()
    }

    @Test
    fun savedLoginOpensTheDashboardOfTheSavedDevice() {
        save("loginId" to "teacher01", "loginPwd" to "apple123", "loginDeviceId" to "dev-102")
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("開機時間")
            rule.onNodeWithText("Tablet A2").assertExists()
        }
    }

    @Test
    fun withoutTheSavedDeviceLoginShows() {
        save("loginId" to "teacher01", "loginPwd" to "apple123")
        ActivityScenario.launch(MainActivity::class.java).use {
            Thread.sleep(500) // time for a login, were one started
            rule.waitForIdle()
            rule.onNodeWithText("登入").assertExists()
            // An empty call list shows that no login request reached the server at all, not merely
            // that none had finished yet.
            assertEquals(emptyList<String>(), api.stub.calls)
        }
    }
}
