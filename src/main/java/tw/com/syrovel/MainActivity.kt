package tw.com.syrovel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sharedPref = getSharedPreferences(
            "mySettings", Context.MODE_PRIVATE)
        val loginIdSH = sharedPref.getString("loginId", null)
        val loginPasswordSH = sharedPref.getString("loginPwd", null)
        val loginDeviceIdSH = sharedPref.getString("loginDeviceId", null)

        // Auto-login needs all three saved values; if any one is missing, login is skipped
        // entirely.
        if (loginIdSH != null && loginPasswordSH != null && loginDeviceIdSH != null) {
            Log.i(TAG, "start login info: $loginIdSH $loginDeviceIdSH")
            CoroutineScope(Dispatchers.IO).launch {

                // login runs on the IO dispatcher and must finish before userData is checked.
                login(this@MainActivity, loginIdSH, loginPasswordSH) // 進行登入
                if(userData != null) {
                    userViewModel.setData(userData)
                    val devices = userData!!.data.devices

                    // If the saved device id matches none of the devices, device stays as it was;
                    // with duplicate ids, the last match wins.
                    for(eachDevice in devices) { // 抓到登入者之特定deviceId
                        if (eachDevice.id == loginDeviceIdSH) {
                            device = eachDevice
                            userViewModel.setDevice(eachDevice)
                        }
                    }

                } else {
                    Log.i(TAG,"start userData is null")
                }

            }
        } else {
            Log.i(TAG,"start login info is null")
        }
        // The service starts right away, without waiting for the login coroutine, so at first it
        // may see userData and device as null.
        startService(Intent(applicationContext, MyService::class.java))
    setContent {

        }
    }
}
