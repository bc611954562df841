/*
 * Ends a session by nulling the user and device in both the view model and package state, zeroing
 * the token and counters, and wiping every key in mySettings, including loginDeviceId.
 */
package tw.com.syrovel

import android.content.Context

internal suspend fun clearSession(
    userViewModel: UserViewModel,
    context: Context
) {
    userViewModel.data = null
    userViewModel.device = null
    userData = null
    device = null
    loginToken = ""
    serviceWriteCount = 0
    lastOnlineTimeTotal = 0
    deviceOnlineTime = 0
    val shared_preferences =
        context.getSharedPreferences(
            "mySettings",
            Context.MODE_PRIVATE)
    val editor = shared_preferences.edit()
    editor.clear()
    editor.commit()
}
