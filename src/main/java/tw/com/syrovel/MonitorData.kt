/*
 * Holds one device status snapshot: Android version, MAC addresses, memory and storage as text and
 * as Long values, plus an error message; the no-argument constructor yields all empty strings and
 * zeros.
 */
package tw.com.syrovel

data class MonitorData (
    var android_version:String,
    var mac: String,
    var mac1:String = "",
    var mac2:String = "",
    var memTotal: String = "",
    var memFree: String = "",
    var memUsed: String = "",
    var spaceTotal: String = "",
    var spaceFree: String = "",
    var spaceUsed: String = "",
    var memTotalNumber: Long = 0L,
    var memFreeNumber: Long = 0L,
    var spaceTotalNumber: Long = 0L,
    var spaceFreeNumber: Long = 0L,
    var errorString:String = ""
    ) {
    // 無參數的次構造函數
    constructor(): this("", "","", "","","","","","","", 0, 0, 0, 0, "")
}
