/*
 * Singleton zero-argument callable whose invoke does nothing at all.
 */
package cn.welmezo.pepperbot.ui

internal object StartAssistantDialogNoOp : () -> Unit {
    override fun invoke() {
    }
}
