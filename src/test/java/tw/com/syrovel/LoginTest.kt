/*
 * Covers the login screen against the MonitorApiStub server: its fields, a successful login that
 * saves the credentials and loads the user, a wrong password and an unreachable server. Both kinds
 * of failure must end on the same "登入失敗" text without leaving the screen.
 */
package tw.com.syrovel

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0)
    val api = MonitorApiRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val settings get() = rule.activity.getSharedPreferences("mySettings", Context.MODE_PRIVATE)

    @Test
    fun startShowsLogin() {
        rule.onNodeWithText("登入").assertExists()
        rule.onNodeWithText("帳號").assertExists()
        rule.onNodeWithText("密碼").assertExists()
    }

    @Test
    fun knownAccountOpensTheDeviceListAndIsSaved() {
        rule.logIn("teacher01", "apple123")
        rule.waitForText("請選擇裝置：")
        assertEquals("teacher01", settings.getString("loginId", null))
        assertEquals("apple123", settings.getString("loginPwd", null))
        // The username comes from the server's login answer, which the login keeps in
        // userViewModel.
        assertEquals("王老師", userViewModel.data!!.data.username)
    }

    @Test
    fun wrongPasswordStaysOnLogin() {
        rule.logIn("teacher01", "wrong")
        rule.waitForText("登入失敗")
        rule.onNodeWithText("請選擇裝置：").assertDoesNotExist()
        // Credentials are saved only after a successful login, so a rejected attempt leaves the
        // preference unset.
        assertNull(settings.getString("loginId", null))
    }

    @Test
    fun anUnreachableApiShowsLoginFailed() {
        // With the server stopped before the tap, the request cannot connect, and the screen
        // reports this just as it reports a rejected password.
        api.stub.stop()
        rule.logIn("teacher01", "apple123")
        rule.waitForText("登入失敗")
    }
}
