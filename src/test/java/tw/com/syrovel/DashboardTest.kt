/*
 * Drives what follows a login against the MonitorApiStub server: filtering the device list by
 * keyword, choosing a device, the host's memory and storage figures, the error shown when none are
 * given, and logging out. API answers land asynchronously on the main looper. So every step waits
 * for a visible text before it asserts. openDashboard chains the login, the wait for the list and
 * the tap on a device.
 */
package tw.com.syrovel

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule(order = 0)
    val api = MonitorApiRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter rather than a stored value, because rule.activity is only usable once the rule has
     * launched the activity, which happens after the class is constructed.
     */
    private val settings get() = rule.activity.getSharedPreferences("mySettings", Context.MODE_PRIVATE)

    /**
     * Reports which of the four device names are on screen, in this fixed order. It matches by
     * substring, so an entry that holds more than the name still counts.
     */
    private fun shownDevices() = listOf("Tablet A1", "Tablet A2", "Kiosk B1", "Board B2")
        .filter { rule.onAllNodesWithText(it, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun openDashboard(deviceName: String) {
        rule.logIn("teacher01", "apple123")
        rule.waitForText("請選擇裝置：")
        rule.onNodeWithText(deviceName, substring = true).performScrollTo().performClick()
        rule.waitForText("開機時間")
    }

    @Test
    fun keywordFiltersTheListAndATapChoosesTheDevice() {
        rule.logIn("teacher01", "apple123")
        rule.waitForText("請選擇裝置：")
        assertEquals(listOf("Tablet A1", "Tablet A2", "Kiosk B1", "Board B2"), shownDevices())
        val keyword = rule.onNodeWithText("搜尋")
        // Neither "harbor" nor "GRADE 4" occurs in any of the names, so the filter must also match
        // other device fields. "board" in lower case still finds only "Board B2", so the match
        // ignores case.
        keyword.performTextInput("harbor")
        assertEquals(listOf("Kiosk B1", "Board B2"), shownDevices())
        keyword.performTextClearance()
        keyword.performTextInput("GRADE 4")
        assertEquals(listOf("Tablet A2"), shownDevices())
        keyword.performTextClearance()
        keyword.performTextInput("board")
        assertEquals(listOf("Board B2"), shownDevices())
        keyword.performTextClearance()
        assertEquals(4, shownDevices().size)

        rule.onNodeWithText("Kiosk B1", substring = true).performScrollTo().performClick()
        rule.waitForText("開機時間")
        // Choosing a device saves its id, which AutoLoginTest relies on for a direct start. It
        // also sets the upload period: 21600 seconds, the value RulesTest gives for period code 2.
        assertEquals("dev-201", settings.getString("loginDeviceId", null))
        assertEquals(21600L, userViewModel.periodToWrite)
    }

    @Test
    fun dashboardShowsTheHostsFigures() {
        // The arguments are total memory, available memory, total storage and free storage in
        // bytes. The texts checked below are what the dashboard makes of them.
        giveHostValues(rule.activity.application, 8_000_000_000L, 3L shl 30, 64_000_000_000L, 16L shl 30)
        openDashboard("Board B2")
        // The figures can appear after the heading that openDashboard waited for, so the test
        // waits on one of them before checking the rest.
        rule.waitForText("全部記憶體 8 GB")
        for (text in listOf("開機次數", "王老師", "Board B2", "可用記憶體 3 GB", "已用記憶體 5 GB",
            "全部儲存空間 64 GB", "可用儲存空間 16 GB", "已用儲存空間 48 GB", "安卓版本 Android SDK: 35 (15)",
            "Ethernet MAC位址 $mac1", "WIFI MAC位址 $mac2", "更新頻率 24小時 , 上次更新 0秒 前")) {
            rule.onNodeWithText(text).assertExists()
        }
    }

    @Test
    fun withoutHostValuesTheDashboardShowsTheError() {
        openDashboard("Tablet A1")
        // With no memory info given, a zero reaches the size formatter, which RulesTest shows
        // throws on 0. That exception is shown on the dashboard as this text, not as a crash.
        rule.waitForText("get mem error: java.lang.IllegalArgumentException: Invalid file size: 0")
        rule.onNodeWithText("Tablet A1").assertExists()
    }

    @Test
    fun logoutReturnsToLoginAndForgetsTheSession() {
        openDashboard("Tablet A1")
        rule.onNodeWithText("登出").performClick()
        rule.waitForText("登入")
        // Logout clears the in-memory session (user data, chosen device and token) and empties
        // every saved preference.
        assertNull(userData)
        assertNull(device)
        assertEquals("", loginToken)
        assertEquals(emptyMap<String, Any>(), settings.all)
    }
}
