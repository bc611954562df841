// Stand-in for the chart library hu.ma.charts, which the registry does not serve: only what the
// app's dashboard calls.
package hu.ma.charts.legend.data

enum class LegendPosition {
    Hidden
}
