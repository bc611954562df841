/*
 * Calls login with the entered credentials, then reads package-level userData: non-null data goes
 * to the view model and clears the error, and null shows the failure message.
 */
package tw.com.syrovel

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun loginFlow(
    context: Context,
    userViewModel: UserViewModel,
    error: MutableState<String>,
    email: MutableState<String>,
    pwd: MutableState<String>
) {
    login(context, email.value, pwd.value)
    if (userData != null) {
        userViewModel.data = userData
        error.value = ""
    } else {
        error.value = "登入失敗"
    }

}
