/*
 * Makes a chosen device the active one when invoked as a no-argument function: it resets
 * package-level counters, stores the device id in the mySettings preferences and stamps initTime
 * before handing the device to the view model.
 */
package tw.com.syrovel

import android.content.Context
import android.util.Log
import java.util.Date

internal class DeviceSelectAction(
    val device: UserEntity.DeviceDetail,
    val context: Context,
    val userViewModel: UserViewModel
) : () -> Unit {
    override fun invoke() {
        selectDevice()
    }

    private fun selectDevice() {
        Log.i(TAG, "select $device")
        tw.com.syrovel.device = device
        serviceWriteCount = 0
        lastOnlineTimeTotal = 0
        getPeriodTime()
        val shared_preferences =
            context.getSharedPreferences("mySettings", Context.MODE_PRIVATE)
        val editor = shared_preferences.edit()
        editor.putString("loginDeviceId", device.id)
        editor.commit()
        initTime = Date()
        userViewModel.device = device
    }
}
