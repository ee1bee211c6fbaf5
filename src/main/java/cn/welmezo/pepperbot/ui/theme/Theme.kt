/*
 * Wraps content in MaterialTheme with one fixed light scheme built from the palette; no dark
 * variant exists, so these colors apply whatever the system setting.
 */
package cn.welmezo.pepperbot.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep lightColorScheme defaults and do not follow these colors.
 */
private val LightColors = lightColorScheme(
    primary = Purple,
    onPrimary = Color.White,
    secondary = Blue,
    background = BgIdle,
    surface = Color.White,
)

@Composable
fun PepperBotTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        content = content
    )
}
