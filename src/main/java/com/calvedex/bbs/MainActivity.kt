/*
 * Feeds an auth code taken from the launching or re-delivered intent's data into the Compose tree.
 * The activity-level state holder is read by Root as pendingCode, and Root clears it through
 * onCodeHandled once the code has been consumed.
 */
package com.calvedex.bbs

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.calvedex.bbs.theme.CALVEDEXTheme
import com.calvedex.bbs.ui.web.parseAuthCode

class MainActivity : ComponentActivity() {

    // Holds the latest authCode seen by parseAuthCode. It lives at the
    // activity level (not inside a composable) so it survives recompositions.
    // Compose observes via mutableStateOf, so writes here automatically
    // recompose Root / WebShell.
    private val authCode = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On launch the parsed result is written even when null, so the starting state always
        // reflects the intent that created the activity. A recreated activity keeps the same
        // intent, whose code was already handed on, so it is not read again.
        if (savedInstanceState == null) authCode.value = parseAuthCode(intent?.data)
        enableEdgeToEdge()
        // adjustNothing + stateUnchanged: the window is not resized for the keyboard.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
        // setDecorFitsSystemWindows exists only from API 30 (R), so older devices rely on
        // enableEdgeToEdge alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        }
        setContent {
            CALVEDEXTheme {
                Root(
                    pendingCode = authCode.value,
                    onCodeHandled = remember { { authCode.value = null } },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one rather than the original launch
        // intent.
        setIntent(intent)
        // Unlike onCreate, only a non-null result is written, so a new intent without a code
        // leaves any unhandled code in place.
        parseAuthCode(intent.data)?.let { authCode.value = it }
    }
}
