/*
 * Defines the app's fixed palette as top-level Compose colors, each an opaque 0xAARRGGBB literal,
 * grouped into main tones, grays, text and status backgrounds.
 */
package cn.welmezo.pepperbot.ui.theme

import androidx.compose.ui.graphics.Color

// === 主色调 ===
val Purple = Color(0xFF673AB7)
val PurpleLight = Color(0xFFF0E6FF)
val Green = Color(0xFF28A745)
val Red = Color(0xFFDC3545)
val Blue = Color(0xFF007BFF)
val Orange = Color(0xFFFF9800)

// === 灰度 ===
val DarkGray = Color(0xFF6C757D)
val MidGray = Color(0xFF5A6268)
val LightGray = Color(0xFFCCCCCC)
val OffWhite = Color(0xFFF0F0F0)
val WarmYellow = Color(0xFFFFFBE5)

// === 文字 ===
val DimText = Color(0xFF333333)
val BodyText = Color(0xFF111111)
val LabelText = Color(0xFF222222)
val BlueHighlight = Color(0xFF0057B8)

// === 状态背景 ===
val StatusBgOk = Color(0xFFE9ECEF)
val StatusBgErr = Color(0xFFF8D7DA)
val BgRecording = Color(0xFFC8F7C5)
/**
 * Also used as the Material background in PepperBotTheme, so changing it recolors the app
 * background as well.
 */
val BgIdle = Color(0xFFFFCCCB)
