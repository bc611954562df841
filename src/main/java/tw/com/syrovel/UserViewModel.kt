/*
 * Keeps a user reply, one chosen device and three numeric values as Compose state, so composables
 * reading them recompose when any is reassigned.
 */
package tw.com.syrovel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel

class UserViewModel: ViewModel() {
    var data by mutableStateOf<UserEntity.UserInfo?>(null)
    var device by mutableStateOf<UserEntity.DeviceDetail?>(null)
    var periodToWrite by mutableStateOf(0L)
    var timeToWrite by mutableStateOf(0L)
    var rebootTime by mutableStateOf(0)

}
