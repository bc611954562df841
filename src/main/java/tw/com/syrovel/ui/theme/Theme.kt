/*
 * Builds the app's Material theme from a colour palette, a typography and a shape set, and wraps
 * content in it. Both palettes use the same orange primary, and only the light one sets
 * background, surface and on-colours.
 */
package tw.com.syrovel.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.darkColors
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colours not given here keep the darkColors defaults.
 */
private val DarkColorPalette = darkColors(
    primary = Color(249, 156, 26),
    primaryVariant = Color(249, 156, 26),
    secondary = Teal200
)

private val LightColorPalette = lightColors(
    primary = Color(249, 156, 26),
    primaryVariant = Color(249, 156, 26),
    secondary = Teal200,
    background = Color.White,
    surface = Color.White,
    onPrimary = Color.White,
    onSecondary = Color.Black,
    onBackground = Color.Black,
    onSurface = Color.Black
)

// The light palette is always applied, whatever darkTheme is
@Composable
fun MonitorTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // typography and shapes are the package-level values defined alongside this theme.
    MaterialTheme(
        colors = LightColorPalette,
        typography = typography,
        shapes = shapes,
        content = content
    )
}
