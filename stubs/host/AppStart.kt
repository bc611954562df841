// Stand-in for the app's host, a phone: Robolectric starts the app as Android would, against the
// monitor API stand-in, with plain memory and storage values, runs the service that MainActivity
// asks for, saves the screen as target/screen.png and prints its texts. Run by the README's start
// command; the test command does not run it.
package tw.com.syrovel

import android.app.ActivityManager
import android.app.Application
import android.app.usage.StorageStatsManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val api = MonitorApiStub().start()
        apiBaseUrl = api.url
        println("monitor API stand-in at ${api.url}")
        val app = ApplicationProvider.getApplicationContext<Application>()
        giveHostValues(app, 4_000_000_000L, 1_500_000_000L, 64_000_000_000L, 20_000_000_000L)

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val started = shadowOf(app).nextStartedService
            // On a phone, Android creates and starts the service MainActivity asked for.
            // Robolectric only records the intent, so the service is built and started here by
            // hand.
            Robolectric.buildService(MyService::class.java, started).create().startCommand(0, 1)
            // Unlike on a phone, the main looper's clock stands still until it is idled, so two
            // seconds are run explicitly.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screen saved as target/screen.png; its texts:")
            printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        }
        api.stop()
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.filter { it.isNotEmpty() }?.forEach { println("  $it") }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { if (it.isNotEmpty()) println("  $it") }
        node.children.forEach { printTexts(it) }
    }
}

/** What a phone reports of its memory and its primary storage volume, as Robolectric's host. */
fun giveHostValues(app: Application, totalMem: Long, availMem: Long, totalBytes: Long, freeBytes: Long) {
    val memory = ActivityManager.MemoryInfo()
    memory.totalMem = totalMem
    memory.availMem = availMem
    shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
    val volume = StorageVolumeBuilder("primary", app.getExternalFilesDir(null), "Internal storage",
        Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build()
    shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
    shadowOf(app.getSystemService(StorageStatsManager::class.java))
        .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, freeBytes, totalBytes)
}
