/*
 * Draws the whole Logi UI from the view model's state flows and turns taps into view-model calls.
 * Each flow is collected into Compose state, so any change recomposes the column; a few purely
 * local states live in remember. Attachments come back from activity-result launchers and go
 * straight to queueUserUpload. The start dialog is drawn over the column whenever showStartDialog
 * is true, and it shows the same status text, so start failures stay visible.
 */
package cn.welmezo.pepperbot.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import cn.welmezo.pepperbot.model.LogEntryType
import cn.welmezo.pepperbot.ui.theme.BgIdle
import cn.welmezo.pepperbot.ui.theme.BgRecording
import cn.welmezo.pepperbot.ui.theme.BlueHighlight
import cn.welmezo.pepperbot.ui.theme.BodyText
import cn.welmezo.pepperbot.ui.theme.DarkGray
import cn.welmezo.pepperbot.ui.theme.DimText
import cn.welmezo.pepperbot.ui.theme.Green
import cn.welmezo.pepperbot.ui.theme.LabelText
import cn.welmezo.pepperbot.ui.theme.LightGray
import cn.welmezo.pepperbot.ui.theme.Orange
import cn.welmezo.pepperbot.ui.theme.Purple
import cn.welmezo.pepperbot.ui.theme.PurpleLight
import cn.welmezo.pepperbot.ui.theme.Red
import cn.welmezo.pepperbot.ui.theme.StatusBgErr
import cn.welmezo.pepperbot.ui.theme.StatusBgOk
import cn.welmezo.pepperbot.ui.theme.WarmYellow
import cn.welmezo.pepperbot.viewmodel.LogiViewModel

/**
 * The one screen: persona, status, talk and attach controls, typed input, persona and sleep
 * buttons, the log, settings and e-mail sign-in, with the start dialog over it until Start.
 */
@Composable
fun LogiScreen(viewModel: LogiViewModel) {
    // collectAsState turns each StateFlow into Compose state; reading these values below is what
    // makes the screen recompose when the view model changes them.
    val isRecording by viewModel.isRecording.collectAsState()
    val listening by viewModel.autoRecordingActive.collectAsState()
    val status by viewModel.status.collectAsState()
    val statusIsError by viewModel.statusIsError.collectAsState()
    val log by viewModel.log.collectAsState()
    val persona by viewModel.persona.collectAsState()
    val showStartDialog by viewModel.showStartDialog.collectAsState()
    val uploadLabel by viewModel.pendingUserUploadLabel.collectAsState()
    val autoMode by viewModel.autoMode.collectAsState()
    val keyboardMode by viewModel.keyboardMode.collectAsState()
    val voiceEnabled by viewModel.voiceEnabled.collectAsState()
    val useLocalTTS by viewModel.useLocalTTS.collectAsState()
    val pushToTalkEnabled by viewModel.pushToTalkEnabled.collectAsState()

    val coroutineScope = rememberCoroutineScope()
    // These are kept as holders rather than read values so that pushToTalkInput receives the
    // holders themselves and can set them.
    val isPushToTalkPressed = remember { mutableStateOf(false) }
    val showPushToTalkCancelFlash = remember { mutableStateOf(false) }
    val attachMenuExpanded = remember { mutableStateOf(false) }
    // remember does not survive activity recreation, so a rotation empties both text fields.
    var typed by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }

    // A camera preview result is a Bitmap, or null when the user backs out; null is skipped and a
    // Bitmap goes to the JPEG overload of queueUserUpload.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) {
        it?.let(viewModel::queueUserUpload)
    }
    // Image and file picks use separate GetContent launchers, but both hand the chosen Uri, if
    // any, to the Uri overload, which reads name, type and bytes off the main thread.
    val imagePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        it?.let(viewModel::queueUserUpload)
    }
    val filePickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        it?.let(viewModel::queueUserUpload)
    }

    Column(
        Modifier.fillMaxSize()
            .background(if (isRecording) BgRecording else BgIdle)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            persona?.let { "${it.displayName} · ${it.title}" } ?: "Logi",
            style = MaterialTheme.typography.titleLarge,
            color = BodyText
        )
        Text(
            status,
            color = if (statusIsError) Red else DimText,
            modifier = Modifier.fillMaxWidth().background(if (statusIsError) StatusBgErr else StatusBgOk).padding(8.dp)
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Branch order sets priority: the cancel flash beats a press, and a press beats the
            // auto-mode label. With push-to-talk off and listening on, the button is light gray
            // and reads Listening...; with listening off it reads Auto mode.
            val (talkColor, talkLabel) = when {
                showPushToTalkCancelFlash.value -> Orange to "Cancelled"
                isPushToTalkPressed.value -> Green to "Release to send"
                !pushToTalkEnabled -> LightGray to if (listening) "Listening..." else "Auto mode"
                else -> Purple to "Hold to talk"
            }
            Box(
                Modifier.background(talkColor, MaterialTheme.shapes.medium)
                    .pointerInput(viewModel) {
                        pushToTalkInput(viewModel, coroutineScope, isPushToTalkPressed, showPushToTalkCancelFlash)
                    }
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                // Light gray is the only talk color that gets dark LabelText; every other
                // background uses white text.
                Text(talkLabel, color = if (talkColor == LightGray) LabelText else Color.White)
            }
            Box {
                OutlinedButton(onClick = { attachMenuExpanded.value = true }) { Text("Attach") }
                DropdownMenu(expanded = attachMenuExpanded.value, onDismissRequest = { attachMenuExpanded.value = false }) {
                    DropdownMenuItem(text = { Text("Take photo") }, onClick = TakePhotoItemClick(LaunchCamera(cameraLauncher), attachMenuExpanded))
                    DropdownMenuItem(text = { Text("Choose photo") }, onClick = ChoosePhotoItemClick(LaunchImagePicker(imagePickerLauncher), attachMenuExpanded))
                    DropdownMenuItem(text = { Text("Choose file") }, onClick = ChooseFileItemClick(LaunchFilePicker(filePickerLauncher), attachMenuExpanded))
                    // Clear upload reuses the same ClearPendingUserUpload action as the Remove
                    // button below.
                    DropdownMenuItem(text = { Text("Clear upload") }, onClick = ClearUploadItemClick(ClearPendingUserUpload(viewModel), attachMenuExpanded))
                }
            }
        }
        // clearPendingUserUpload resets the label and payload together, and a null label removes
        // this row.
        uploadLabel?.let { label ->
            Row(Modifier.background(WarmYellow).padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Upload: $label", color = LabelText, modifier = Modifier.weight(1f))
                TextButton(onClick = ClearPendingUserUpload(viewModel)) { Text("Remove") }
            }
        }
        if (keyboardMode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(typed, { typed = it }, label = { Text("Message") }, modifier = Modifier.weight(1f))
                // The field is cleared on every tap, even when the text is blank. sendTypedMessage
                // trims and ignores empty input, so a blank send does nothing else.
                Button(onClick = { viewModel.sendTypedMessage(typed); typed = "" }, modifier = Modifier.padding(start = 8.dp)) {
                    Text("Send")
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = viewModel::nextPersona) { Text("Next persona") }
            Button(onClick = viewModel::sleep) { Text("Sleep") }
        }
        // The log is drawn with a plain forEach inside the scrolling column, so every entry is
        // composed each time, however long the log grows.
        Column(Modifier.fillMaxWidth().background(PurpleLight).padding(8.dp)) {
            log.forEach { entry ->
                val (prefix, color) = when (entry.type) {
                    LogEntryType.USER -> "You: " to BlueHighlight
                    LogEntryType.ASSISTANT -> "" to BodyText
                    LogEntryType.OBSERVATION -> "· " to DarkGray
                    LogEntryType.ERROR -> "Error: " to Red
                    LogEntryType.SYSTEM -> "" to DimText
                }
                Text(prefix + entry.text, color = color)
            }
        }
        // Each switch calls a view-model setter that also persists the value. Auto mode
        // additionally flips push-to-talk and starts or stops listening.
        Setting("Auto mode", autoMode, viewModel::setAutoMode)
        Setting("Keyboard", keyboardMode, viewModel::setKeyboardMode)
        Setting("Voice replies", voiceEnabled, viewModel::setVoiceEnabled)
        Setting("On-device TTS", useLocalTTS, viewModel::setUseLocalTTS)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(email, { email = it }, label = { Text("E-mail") }, singleLine = true, modifier = Modifier.weight(1f))
            // The raw text is passed; requestAuthLink trims it and reports an empty address as an
            // error status.
            Button(onClick = { viewModel.requestAuthLink(email) }, modifier = Modifier.padding(start = 8.dp)) { Text("Sign in") }
        }
    }

    // Drawn after the column so it sits on top. It disappears only when a successful start sets
    // showStartDialog to false, and sleep brings it back.
    if (showStartDialog) {
        AlertDialog(
            onDismissRequest = StartAssistantDialogNoOp,
            confirmButton = { Button(onClick = StartLogiAfterGesture(viewModel)) { Text("Start") } },
            title = { Text("Logi") },
            text = { Text(status, color = if (statusIsError) Red else DimText) }
        )
    }
}

@Composable
private fun Setting(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row makes the label and switch one tap target. The Switch gets a null
    // onCheckedChange so it does not also handle the tap and toggle twice.
    Row(Modifier.toggleable(value = checked, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Switch(checked = checked, onCheckedChange = null)
        Text(label, color = LabelText, modifier = Modifier.padding(start = 8.dp))
    }
}
