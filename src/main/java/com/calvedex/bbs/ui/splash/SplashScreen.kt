/*
 * Shows a full-screen white splash with a thin indeterminate progress bar under the status bar and
 * a centred logo that fades and grows in. One disposable effect holds the status bar icons in
 * their light-background mode only while this composable is in composition. A flag set once after
 * the first composition drives a single 420 ms animated value shared by the logo's alpha and
 * scale.
 */
package com.calvedex.bbs.ui.splash

import android.app.Activity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.calvedex.bbs.R
import com.calvedex.bbs.theme.mlyPrimary

@Composable
fun SplashScreen(
    modifier: Modifier = Modifier,
) {
    val view = LocalView.current
    // Force dark status bar icons while the splash is shown, then restore the previous setting.
    DisposableEffect(Unit) {
        // When the view's context is not an Activity, the controller stays null and both the
        // change and the later restore do nothing.
        val insetsController = (view.context as? Activity)
            ?.window
            ?.let { window -> WindowCompat.getInsetsController(window, view) }
        val previousLightStatusBars = insetsController?.isAppearanceLightStatusBars
        insetsController?.isAppearanceLightStatusBars = true
        // Restores only a value that was actually read, so the status bar is left untouched when
        // no controller was found.
        onDispose {
            previousLightStatusBars?.let { insetsController?.isAppearanceLightStatusBars = it }
        }
    }
    // Starting false and flipping to true after the first frame gives the animation a chance to
    // run; starting true would show the logo at full opacity with no fade.
    var entered by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered = true }
    val alpha by animateFloatAsState(
        targetValue = if (entered) 1f else 0f,
        animationSpec = tween(durationMillis = 420),
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // With no progress value given, the bar animates indefinitely.
        LinearProgressIndicator(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .fillMaxWidth()
                .height(3.dp),
            trackColor = Color.Transparent,
            color = mlyPrimary,
        )

        Image(
            modifier = Modifier
                .width(132.dp)
                .alpha(alpha)
                .scale(0.94f + alpha * 0.06f),
            painter = painterResource(R.drawable.logo_luntan),
            contentDescription = null,
            contentScale = ContentScale.Fit,
        )
    }
}
