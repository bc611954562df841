// Stand-in for the chart library hu.ma.charts, which the registry does not serve: only what the
// app's dashboard calls.
package hu.ma.charts.pie.data

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.AnnotatedString
import hu.ma.charts.legend.data.LegendPosition

data class PieChartEntry(val value: Float, val label: AnnotatedString)

data class PieChartData(
    val entries: List<PieChartEntry>,
    val colors: List<Color>,
    val legendPosition: LegendPosition,
    val legendShape: Shape
)
