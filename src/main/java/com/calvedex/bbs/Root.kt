/*
 * Chooses between a splash screen and the web shell for the whole UI. Only the first Root
 * composition in the process shows the splash, for a fixed minimum time, before crossfading to
 * WebShell. pendingCode and onCodeHandled pass straight through to WebShell.
 */
package com.calvedex.bbs

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.calvedex.bbs.ui.splash.SplashScreen
import com.calvedex.bbs.ui.web.WebShell
import kotlinx.coroutines.delay

/**
 * Minimum splash duration in milliseconds, 1100 ms being 1.1 s.
 */
private const val SPLASH_MIN_MS = 1100L

/** First-launch-only flag. */
private var splashShownThisProcess = false

@Composable
fun Root(
    pendingCode: String?,
    onCodeHandled: () -> Unit,
) {
    // Splash is shown only on the very first launch after process start.
    // When MainActivity's onCreate re-runs within the same process, the user
    // lands straight in WebShell.
    val firstLaunch = remember {
        // The flag is read and then set inside remember, so only the first Root composition in the
        // process gets true. Later ones, such as after the activity is recreated, get false.
        val first = !splashShownThisProcess
        splashShownThisProcess = true
        first
    }
    // This starts as false when it is not the first launch, so Crossfade shows WebShell at once.
    val showSplash = remember { mutableStateOf(firstLaunch) }

    // Keyed on Unit, this runs once when Root enters composition and hides the splash after the
    // delay.
    LaunchedEffect(Unit) {
        if (firstLaunch) {
            delay(SPLASH_MIN_MS)
            showSplash.value = false
        }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Changing showSplash from true to false fades out SplashScreen and fades in WebShell.
        Crossfade(targetState = showSplash.value) { splashVisible ->
            if (splashVisible) SplashScreen() else WebShell(Modifier, pendingCode = pendingCode, onCodeHandled = onCodeHandled)
        }
    }
}
