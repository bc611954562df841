// Stand-in for the chart library hu.ma.charts, which the registry does not serve: a pie whose
// slices follow the entries' values, in the data's colours by entry order.
package hu.ma.charts.pie

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import hu.ma.charts.pie.data.PieChartData

@Composable
fun PieChart(data: PieChartData) {
    val values = data.entries.map { it.value.coerceAtLeast(0f) }
    val total = values.sum()
    Canvas(Modifier.widthIn(max = 120.dp).aspectRatio(1f)) {
        if (total <= 0f) return@Canvas
        var start = -90f
        values.forEachIndexed { index, value ->
            val sweep = value / total * 360f
            drawArc(data.colors[index % data.colors.size], start, sweep, useCenter = true)
            start += sweep
        }
    }
}
