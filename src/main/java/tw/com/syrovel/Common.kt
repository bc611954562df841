/*
 * Gathers device status (Android version, network MAC addresses, memory and primary storage) into
 * a MonitorData snapshot, and holds top-level state shared with the service and screens. getData
 * calls the helpers in a fixed order. Each helper writes its results into top-level string and
 * number fields instead of returning them, and getData then copies those fields into the snapshot.
 * A helper that fails catches its own exception, stores the message in errorString, and leaves the
 * fields it would have set at their earlier values. convertToStringRepresentation and format
 * render byte counts as sizes, getPeriodTime turns the device's period code into seconds, and
 * timeString renders seconds as hours, minutes and seconds.
 */
package tw.com.syrovel

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.storage.StorageManager
import android.telephony.TelephonyManager
import android.util.Log

import androidx.compose.ui.graphics.Color
import androidx.core.app.ActivityCompat

import java.net.NetworkInterface
import java.text.DecimalFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Seconds added to the time elapsed since initTime when Greeting shows how long the device has
 * been up.
 */
var deviceOnlineTime: Long = 0 // 裝置上線時間

/**
 * Holds seconds, set by getPeriodTime from the device's period code.
 */
var periodToWrite : Long = 0 // 寫入週期
var rebootTime : Int = 0
var serviceWriteCount : Int = 0

var lastOnlineTimeTotal : Long = 0

/**
 * Raw byte counts that getData copies into MonitorData for the pie charts. The totals are rounded
 * down to whole decimal gigabytes and then scaled by G, as getMemoryStatus and getVolumeStats do.
 */
var spaceTotalNumber: Long = 0
var spaceFreeNumber: Long = 0
var memTotalNumber: Long = 0
var memFreeNumber: Long = 0

/**
 * getVolumeStats assigns this at its start, before its loop reads it.
 */
private lateinit var mStorageManager: StorageManager


var userData: UserEntity.UserInfo? = null // login user data
var device : UserEntity.DeviceDetail? = null // login user's device
var userViewModel = UserViewModel()

/**
 * Binary unit sizes that convertToStringRepresentation uses as divisors, largest first.
 */
private const val K = (1L shl 10) // 1,024
private const val M = (1L shl 20) // 1,048,576
private const val G = (1L shl 30) // 1,073,741,824
private const val T = (1L shl 40) // 1,099,511,627,776

var TAG : String = "monitorApp"

/**
 * Formatted sizes and MAC addresses written by the helpers below and read back by getData.
 */
var memTotal : String = ""
var memFree : String = ""
var memUsed : String = ""
var mac1 : String = ""
var mac2 : String = ""
var spaceTotal : String = ""
var spaceFree : String = ""
var spaceUsed : String = ""
/**
 * Set once, when these top-level properties are first initialized; Greeting measures the displayed
 * uptime from this moment.
 */
var initTime = Date()
var loginToken : String = ""
var timeToWrite: Long = 0 // 預設為periodToWrite
/**
 * Does nothing when device is null. Codes 0 to 3 map to 10, 3600, 21600 and 86400 seconds. Any
 * other code keeps periodToWrite's previous value, yet that value is still copied into timeToWrite
 * and the view model.
 */
fun getPeriodTime() { // 以使用者的裝置設定來決定週期
    if(device != null) {
        if(device!!.period == 0) { // 10 sec
            periodToWrite = 10

        } else if(device!!.period == 1) { // 1 hour
            periodToWrite = 3600
        } else if(device!!.period == 2) { // 6 hour
            periodToWrite = 21600
        } else if(device!!.period == 3) { // 24 hour
            periodToWrite = 86400
        }
        Log.i(TAG, "geting period time: $periodToWrite")
        timeToWrite = periodToWrite
        userViewModel.periodToWrite = timeToWrite
    }
}

/**
 * The helpers must run before the copying, because they are what refresh the top-level fields
 * being copied. If an exception escapes this block, the copying stops midway: later fields keep
 * MonitorData's defaults, and errorString holds the exception text instead.
 */
fun getData(context: Context) : MonitorData {
    var data = MonitorData()
    try {
        data.android_version = getAndroidVersion()
        getMacAddr()
        data.mac1 = mac1
        data.mac2 = mac2
        getMemoryStatus(context) // get mem size
        getVolumeStats(context)
        getFirmwareVersion(context)
        data.memFree = memFree
        data.memTotal = memTotal
        data.spaceFree = spaceFree
        data.spaceTotal = spaceTotal
        data.memUsed = memUsed
        data.spaceUsed = spaceUsed
        data.memFreeNumber = memFreeNumber
        data.memTotalNumber = memTotalNumber
        data.spaceTotalNumber = spaceTotalNumber
        data.spaceFreeNumber = spaceFreeNumber
        // Copied last, so the snapshot carries any message a helper stored during this call or
        // left from an earlier one.
        data.errorString = errorString
    } catch (e: Exception) {
        data.errorString = e.toString()
    }
    return data
}

/**
 * Reads the telephony software version only when READ_PHONE_STATE is granted; that explicit check
 * is why the lint permission warning is suppressed. Its only effect on shared state is writing
 * errorString when the lookup throws.
 */
@SuppressLint("MissingPermission")
fun getFirmwareVersion(context: Context) {
    try {
        val tMgr = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val firmware_version = tMgr.deviceSoftwareVersion
        }
    } catch (e: Exception) {
        errorString = "get firmware error: $e"
    }

}
/**
 * Single error slot shared by the helpers; each catch block overwrites it, so it holds the most
 * recent failure.
 */
var errorString : String = ""
/**
 * For SDK 33 with release "13", this returns "Android SDK: 33 (13)".
 */
fun getAndroidVersion() : String {
    val release : String = Build.VERSION.RELEASE
    val sdkVersion : Int = Build.VERSION.SDK_INT
    return "Android SDK: $sdkVersion ($release)"
}
fun getMemoryStatus(context: Context) {
    try {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        val total : Long = memoryInfo.totalMem
        val free = memoryInfo.availMem
        // 以十進位GB取整後換算為二進位大小
        var memtotalGb = total/1000L/1000L/1000L
        memtotalGb *= G
        memTotal = convertToStringRepresentation(memtotalGb)!!

        memFree = convertToStringRepresentation(free)!!

        // Used is the rounded total minus availMem: 3,221,225,472 − 1,200,000,000 = 2,021,225,472,
        // shown as "1.9 GB".
        val used = memtotalGb - free
        memUsed = convertToStringRepresentation(used)!!
        memTotalNumber = memtotalGb
        memFreeNumber = free


    } catch (e: Exception) {
        errorString = "get mem error: $e"
    }
}
/**
 * Reads the MAC from the current Wi-Fi connection info and upper-cases it with Locale.ROOT, so the
 * result does not vary with the device language.
 */
fun getMac(context: Context): String {
    val wifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = wifiManager.connectionInfo
    val macAddress = wifiInfo.macAddress
    return macAddress.uppercase(Locale.ROOT)
}
/**
 * Walks every network interface and returns a log string of ";name:mac" pairs, with "null" for
 * interfaces that have no hardware address. Only interfaces named eth0 and wlan0 update mac1 and
 * mac2; if neither exists, those keep their previous values. On an exception, the string built so
 * far is returned.
 */
fun getMacAddr(): String {

    var all = ""
    try {
        val list : List<NetworkInterface> =
            Collections.list(NetworkInterface.getNetworkInterfaces())
        for (networkInterface in list) {

            Log.i(TAG,";networkInterface name: ${networkInterface.name}" )
            all += ";${networkInterface.name}:"
            val bytes = networkInterface.hardwareAddress
            if (bytes == null) {
                Log.i(TAG, "hardwareAddress is null")
                all += "null"
            } else {
                val macAddress = StringBuilder()
                for (b in bytes) {
                    // The 0xFF mask turns a signed byte into 0..255. toHexString does not pad, so
                    // bytes 0x02, 0x00, 0xAB become "2:0:ab".
                    macAddress.append(Integer.toHexString(b.toInt() and 0xFF) + ":")
                }
                // Drops the trailing colon; an empty hardware address leaves macAddress empty.
                if (macAddress.isNotEmpty()) {
                    macAddress.deleteCharAt(macAddress.length - 1)
                }
                Log.i(TAG, "networkInterface mac: $macAddress")
                all += "$macAddress"
                // Any other interface name only appears in the returned log string.
                if(networkInterface.name == "eth0") {
                    mac1 = macAddress.toString()
                }
                if(networkInterface.name == "wlan0") {
                    mac2 = macAddress.toString()
                }
            }
        }
    } catch (ex: Exception) {
        errorString = "get mac error: $ex"
    }
    Log.i(TAG,all )
    return all
}
/**
 * Among the app's external files directories, only the primary volume sets the space fields, read
 * through StorageStatsManager for the default storage UUID. Directories with no resolvable volume
 * are logged and skipped.
 */
fun getVolumeStats(context: Context) {
    try {
        val files = context.getExternalFilesDirs(null)

        mStorageManager = context.getSystemService(Context.STORAGE_SERVICE) as StorageManager
        for (f in files) {

            val volume = mStorageManager.getStorageVolume(f)
            if (volume == null) {
                Log.d(TAG, "Could not determinate StorageVolume for ${f.path}")
                continue
            }
            if (volume.isPrimary) {
                val uuid = StorageManager.UUID_DEFAULT
                val storageStatsManager = context.getSystemService(Context.STORAGE_STATS_SERVICE) as StorageStatsManager
                var totalb = storageStatsManager.getTotalBytes(uuid)
                // Uses the same whole-decimal-gigabyte rounding as memory: 64,000,000,000 bytes
                // becomes 64 × G = 68,719,476,736, shown as "64 GB".
                totalb = totalb / 1000L / 1000L / 1000L
                totalb *= G
                val freeb = storageStatsManager.getFreeBytes(uuid)
                val used = totalb - storageStatsManager.getFreeBytes(uuid)
                spaceTotal = convertToStringRepresentation(totalb)!!
                spaceFree = convertToStringRepresentation(freeb)!!
                spaceUsed = convertToStringRepresentation(used)!!
                spaceTotalNumber = totalb
                spaceFreeNumber = freeb
                continue
            }
            f.totalSpace
            f.freeSpace
            f.freeSpace

        }

    } catch (e: Exception) {
        errorString = "get space error: $e"
    }
}
/**
 * Uses the first divider not above value, so 1,536 picks K and gives "1.5 KB". Because the last
 * divider is 1, every value of at least 1 gets a result and null is not returned, which the !!
 * calls above rely on. Values below 1, including 0, throw instead.
 */
fun convertToStringRepresentation(value: Long): String? {

    val dividers = longArrayOf(T, G, M, K, 1)
    val units = arrayOf("TB", "GB", "MB", "KB", "B")
    if (value < 1) throw IllegalArgumentException("Invalid file size: $value")
    var result: String? = null
    for (i in dividers.indices) {
        val divider = dividers[i]
        if (value >= divider) {
            result = format(value, divider, units[i])
            break
        }
    }
    return result
}

/**
 * The pattern adds thousands separators and keeps at most one decimal, so 1,536 / 1,024 = 1.5
 * gives "1.5". With divider 1, the raw byte count is formatted.
 */
private fun format(value: Long, divider: Long, unit: String): String {
    val result =
        if (divider > 1) value.toDouble() / divider.toDouble() else value.toDouble()
    return DecimalFormat("#,##0.#").format(result) + " " + unit
}
/**
 * Above one minute, zero minute or second parts are dropped; under a minute the seconds always
 * show, so 0 gives "0秒". For 3,725: min 62, hour 1, minSec 2, sec 5, giving "1小時 2分 5秒". Negative
 * values fall into the first branch.
 */
fun timeString(time: Long): String {
    var result : String = ""
    if(time < 60) {
        result += "${time}秒"
    } else if(time < 3600) { // 60*60
        val min = time / 60
        val sec = time % 60
        result += "${min}分 "
        if(sec != 0L) {
            result += "${sec}秒"
        }
    } else { // hours
        val min = time / 60
        val hour = min / 60
        val minSec = min % 60
        val sec = time % 60
        result += "${hour}小時 "
        if(minSec != 0L) {
            result += "${minSec}分 "
        }
        if(sec != 0L) {
            result += "${sec}秒"
        }
    }
    return result
}
val backGrey = Color(235,235,235)
/**
 * yellowColor is pieBox's fallback swatch color and the logout button background in
 * MainActivity.kt.
 */
var yellowColor = Color(249,156,26)
