/*
 * Calls the upload functions directly: writeData posts a record and updateDevice changes the
 * device on the MonitorApiStub server. Neither may reach the server without a login token and a
 * chosen device. runOnIo runs suspend calls on Dispatchers.IO while await keeps idling the main
 * looper, so results posted to the main thread are delivered while the test waits.
 */
package tw.com.syrovel

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val api = MonitorApiRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun runOnIo(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        await { job.isCompleted }
    }

    @Test
    fun uploadsNeedTheTokenAndAChosenDevice() {
        // The host's figures are read once, and the same data is offered in each of the three
        // states below.
        val data = getData(app)
        device = UserEntity.DeviceDetail(id = "dev-101")
        runOnIo { writeData(app, data) }
        updateDevice(data)
        // A device but no token: no call reaches the server.
        assertEquals(emptyList<String>(), api.stub.calls)

        runOnIo { login(app, "teacher01", "apple123") }
        device = null
        runOnIo { writeData(app, data) }
        updateDevice(data)
        // A token but no device: the only call is the login itself.
        assertEquals(listOf("POST /api/login"), api.stub.calls)

        // Invokes the selection action on the first device of the login answer, dev-101, as a tap
        // in the list would.
        DeviceSelectAction(userData!!.data.devices[0], app, userViewModel)()
        lastOnlineTimeTotal = 4321
        runOnIo { writeData(app, data) }
        updateDevice(data)
        // The device update is awaited on its own, separately from the record. The server stores
        // the total as a number, while the record carries it as the text "4321".
        await { api.stub.device("dev-101")!!.get("onlineTimeTotal").asLong == 4321L }
        val record = api.stub.records.single()
        assertEquals("dev-101", record.get("device").asString)
        assertEquals("4321", record.get("onlineTimeTotal").asString)
        assertEquals(1, api.stub.device("dev-101")!!.get("status").asInt)
    }

    @Test
    fun anUnreachableApiCrashesNothing() {
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Exceptions escaping on other threads, such as the IO dispatcher's, go to the default
        // handler. Collecting them lets the test see a crash that would otherwise only be printed.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(crashes) { crashes += e } }
        try {
            loginToken = "token"
            device = UserEntity.DeviceDetail(id = "dev-101")
            api.stub.stop()
            val data = getData(app)
            runOnIo { writeData(app, data) }
            updateDevice(data)
            // Stops at whichever comes first: updateDevice's logged error or a crash. The crash
            // list must then be empty.
            await { ShadowLog.getLogsForTag("update device RETROFIT_ERROR").isNotEmpty() || crashes.isNotEmpty() }
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            // Restores the previous handler so that later tests in the same sandbox do not inherit
            // this one.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }
}
