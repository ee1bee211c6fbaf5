/*
 * Suspends for 180 milliseconds, then sets the cancel-flash flag back to false, ending the flash.
 */
package cn.welmezo.pepperbot.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun hideCancelFlashAfterDelay(showPushToTalkCancelFlash: MutableState<Boolean>) {
    delay(180)
    showPushToTalkCancelFlash.value = false
}
