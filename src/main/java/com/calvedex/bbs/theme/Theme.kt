/*
 * The app's Material 3 theme: a light colour scheme built around the forum's brand colour
 * mlyPrimary, which the splash's progress bar also uses.
 */
package com.calvedex.bbs.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val mlyPrimary = Color(0xFF2F6FED)

private val LightColors = lightColorScheme(primary = mlyPrimary)

@Composable
fun CALVEDEXTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
