/*
 * Fills the given Compose states with MAC addresses and monitor data; any exception is caught and
 * its text is written to errorString, while states assigned before the failure keep their new
 * values.
 */
package tw.com.syrovel

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun refreshGreeting(
    context: Context,
    macAddress: MutableState<String>,
    mac1Address: MutableState<String>,
    mac2Address: MutableState<String>,
    data: MutableState<MonitorData>,
    errorString: MutableState<String>
) {
    try {
        macAddress.value = getMacAddr()
        mac1Address.value = mac1
        mac2Address.value = mac2
        data.value = getData(context)
    } catch (e: Exception) {
        errorString.value = e.toString()
    }
}
