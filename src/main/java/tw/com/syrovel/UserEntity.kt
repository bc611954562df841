/*
 * Nested data classes model a user reply: a token plus details holding a message, a username and
 * devices.
 */
package tw.com.syrovel

class UserEntity {
    data class UserInfo(val data: UserInfoDetail, val token: String)
    data class UserInfoDetail(val message: String, val username: String, var devices: Array<DeviceDetail>)
    /**
     * Every field has a default, so empty construction works.
     */
    data class DeviceDetail(
        var id: String = "",
        var name: String = "",
        var schoolName: String = "",
        var className: String = "",
        var onlineTimeTotal: Long = 0L,
        var status: Int = 0,
        var period: Int = 0
    )
}
