/*
 * Tests MyService, the foreground service MainActivity asks the host to start: the notification
 * channel, the start counter kept in preferences, logging in from saved credentials, uploads each
 * period to the MonitorApiStub server, and a single timer across restarts. Robolectric neither
 * runs the service nor advances its timer on its own. So runService builds and starts it from an
 * intent, and tick moves the main looper's clock one second at a time. Results arrive
 * asynchronously, so tests poll with await before asserting.
 */
package tw.com.syrovel

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyServiceTest {
    @get:Rule
    val api = MonitorApiRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val settings = app.getSharedPreferences("mySettings", Context.MODE_PRIVATE)

    /** What the host does with the intent that MainActivity sent: create and start the service. */
    private fun runService(intent: Intent) =
        Robolectric.buildService(MyService::class.java, intent).create().startCommand(0, 1).get()

    /** Lets the service's timer tick once a second, each tick's work settling before the next. */
    private fun tick(seconds: Int) = repeat(seconds) {
        // idleFor only runs what is due on the main looper. The short sleeps and idles that follow
        // let work started by the tick on other threads post its results back before the next
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        repeat(10) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun appStartCreatesTheNotificationChannel() {
        // No service is built in this test, so the channel has to exist from the application's
        // start.
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("autoStartServiceChannel")
        assertEquals("Auto Start Service Channel", channel.name)
    }

    @Test
    fun eachServiceCreationCountsAStart() {
        Robolectric.buildService(MyService::class.java).create()
        Robolectric.buildService(MyService::class.java).create()
        // Each create adds one to the count starting from 0, so two creations give 2, both in the
        // preference and in userViewModel.
        assertEquals(2, settings.getInt("rebootTime", 0))
        assertEquals(2, userViewModel.rebootTime)
    }

    @Test
    fun withNothingSavedTheServiceGoesForegroundAndWaits() {
        // Even with nothing saved, MainActivity asks for the service. The intent it sent is taken
        // from the shadow and handed to runService.
        val intent = ActivityScenario.launch(MainActivity::class.java).use { shadowOf(app).nextStartedService }
        val service = runService(intent)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        tick(3)
        assertEquals("", loginToken)
        // The service went foreground, but without saved credentials three ticks bring no login
        // and no API call.
        assertEquals(emptyList<String>(), api.stub.calls)
    }

    @Test
    fun theServiceLogsInFromTheSavedLoginAndUploadsEachPeriod() {
        settings.edit().putString("loginId", "teacher01").putString("loginPwd", "apple123")
            .putString("loginDeviceId", "dev-101").commit()
        runService(Intent(app, MyService::class.java))
        // The service logs in and picks the saved device on its own. The login answer lands later,
        // so the test awaits it.
        await { device?.id == "dev-101" }
        // 10 seconds is the value RulesTest gives for period code 0, so uploads here come every
        // ten ticks.
        assertEquals(10L, periodToWrite)

        tick(1) // the first tick uploads at once, then every ten
        await { api.stub.records.size == 1 }
        Thread.sleep(1100) // online time counts the phone's real seconds
        tick(9)
        assertEquals(1, api.stub.records.size)
        tick(1)
        await { api.stub.records.size == 2 }
        val (first, second) = api.stub.records.map { it.get("onlineTimeTotal").asString.toLong() }
        // first >= 3600 checks that counting continues from the device's earlier total, not from
        // zero. second > first because real time passed between the two uploads.
        assertTrue("$first $second", first >= 3600 && second > first)
        assertTrue(api.stub.records.all { it.get("device").asString == "dev-101" })
        // After the second upload, both the device's total on the server and the savedOnlineTime
        // preference must catch up to that upload's value.
        await { api.stub.device("dev-101")!!.get("onlineTimeTotal").asLong == second }
        await { settings.getLong("savedOnlineTime", 0) == second }
    }

    @Test
    fun aSavedOnlineTimeTakesPrecedenceOverTheDevicesTotal() {
        settings.edit().putLong("savedOnlineTime", 50_000).commit()
        device = UserEntity.DeviceDetail(id = "dev-101", onlineTimeTotal = 3600)
        runService(Intent(app, MyService::class.java))
        // With both present, the count starts from the preference's 50000, not from the device's
        // 3600.
        assertEquals(50_000L, deviceOnlineTime)
    }

    @Test
    fun aRestartKeepsOneTimerAndDestroyStopsIt() {
        device = UserEntity.DeviceDetail(id = "dev-101", onlineTimeTotal = 3600)
        periodToWrite = 100
        val service = Robolectric.buildService(MyService::class.java).create()
        // Two start commands, the second with a null intent, must leave a single timer. Three
        // ticks then give 4, where a second timer would count more. After destroy, three more
        // ticks leave the count at 4.
        service.get().onStartCommand(Intent(app, MyService::class.java), 0, 1)
        service.get().onStartCommand(null, 0, 2) // a sticky restart hands in no intent
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        tick(3)
        assertEquals(4, timeToWrite) // one tick at the start, then one a second
        service.destroy()
        tick(3)
        assertEquals(4, timeToWrite)
    }
}
