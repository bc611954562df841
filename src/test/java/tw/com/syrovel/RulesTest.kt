/*
 * Checks the app's formatting and period rules as plain functions, with MonitorApiRule resetting
 * shared state before each test. timeString drops zero parts but keeps the space after a non-final
 * part, as in "1分 " for 60. convertToStringRepresentation takes the largest binary unit, so 1536
 * bytes gives "1.5 KB", and it throws on zero or a negative size.
 */
package tw.com.syrovel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @get:Rule
    val state = MonitorApiRule()

    @Test
    fun timeStringLeavesZeroPartsOut() {
        assertEquals("45秒", timeString(45))
        assertEquals("1分 ", timeString(60))
        assertEquals("2分 5秒", timeString(125))
        assertEquals("1小時 ", timeString(3600))
        assertEquals("1小時 5秒", timeString(3605))
        assertEquals("1小時 2分 5秒", timeString(3725))
    }

    @Test
    fun sizesTakeTheLargestUnitAndRejectZeroAndNegative() {
        assertEquals("1 B", convertToStringRepresentation(1))
        assertEquals("1.5 KB", convertToStringRepresentation(1536))
        assertEquals("1 MB", convertToStringRepresentation(1L shl 20))
        assertEquals("1.5 GB", convertToStringRepresentation(1_610_612_736))
        assertEquals("2 TB", convertToStringRepresentation(2L shl 40))
        assertThrows(IllegalArgumentException::class.java) { convertToStringRepresentation(0) }
        assertThrows(IllegalArgumentException::class.java) { convertToStringRepresentation(-1) }
    }

    @Test
    fun periodCodesSetTheUploadPeriod() {
        // Codes 0 to 3 give 10 seconds, 1 hour, 6 hours and 24 hours. Any other code, 9 here,
        // falls back to 86400. Each call writes the result both to periodToWrite and to
        // userViewModel.
        val periods = mapOf(0 to 10L, 1 to 3600L, 2 to 21600L, 3 to 86400L, 9 to 86400L)
        for ((code, seconds) in periods) {
            device = UserEntity.DeviceDetail(period = code)
            getPeriodTime()
            assertEquals(seconds, periodToWrite)
            assertEquals(seconds, userViewModel.periodToWrite)
        }
    }
}
