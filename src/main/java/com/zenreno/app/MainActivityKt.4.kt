/*
 * Holds the chat screen's private helpers: button actions, localized button labels and the builder
 * for the message list. None of them owns state; each works on MutableState holders passed in by
 * the caller, mostly through NativeBmsScreenGet and NativeBmsScreenSet helpers. Heavier work
 * (audio calls, voice recording, typing notices, text sending) is forwarded to other routines with
 * the same holders. The labels choose Hungarian or English text through NativeBmsScreenTr and the
 * shared isHu flag. The same sendLock object is handed to every routine that is given the socket
 * for writing.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File
import java.util.concurrent.Executor

/**
 * Resets everything tied to the current connection and ends by setting the status to the localized
 * disconnected text.
 */
private fun NativeBmsScreenDisconnectAction(
    context: Context,
    isInCall: MutableState<Boolean>,
    audioRecordThread: MutableState<Thread?>,
    audioTrack: MutableState<AudioTrack?>,
    connectedSocket: MutableState<BluetoothSocket?>,
    sendLock: Any,
    connectedDeviceName: MutableState<String?>,
    connectedDeviceAddress: MutableState<String?>,
    messages: MutableState<List<BmsMessage>>,
    isPeerTyping: MutableState<Boolean>,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>
) {
    // Runs before the socket is closed, so the call-stop routine still finds the open socket in
    // connectedSocket; the final true is passed as its last flag.
    NativeBmsScreenStopAudioCall(isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, true)
    BmsBackgroundService.stop(context)
    // With no socket the ?. skips close, and the holder is set to null on the next line either
    // way.
    NativeBmsScreenGetConnectedSocket(connectedSocket)?.close()
    NativeBmsScreenSetConnectedSocket(connectedSocket, null)
    NativeBmsScreenSetConnectedDeviceName(connectedDeviceName, null)
    NativeBmsScreenSetConnectedDeviceAddress(connectedDeviceAddress, null)
    // An empty list rather than null, so the message list builder afterwards adds zero items.
    NativeBmsScreenSetMessages(messages, emptyList())
    NativeBmsScreenSetIsPeerTyping(isPeerTyping, false)
    NativeBmsScreenSetStatusText(statusText, NativeBmsScreenTr(isHu, "Kapcsolat bontva", "Disconnected"))
}

/**
 * The RowScope receiver means it can only be called inside a row scope, such as a button's
 * content.
 */
@Composable
private fun RowScope.NativeBmsScreenLeaveLabel(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "Kilép", "Leave"))
}

/**
 * Fixed localized text with 10 dp padding; it reads no call state, so the caller decides when it
 * is shown.
 */
@Composable
private fun NativeBmsScreenLiveCallBanner(isHu: MutableState<Boolean>) {
    Text(
        NativeBmsScreenTr(isHu, "Élő Bluetooth hívás folyamatban (0 Ft)...", "Live Bluetooth call in progress (Free)..."),
        modifier = Modifier.padding(10.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Shows the caller's string unchanged, with the same padding and style as the call banner.
 */
@Composable
private fun NativeBmsScreenProgressText(progressMsg: String) {
    Text(
        progressMsg,
        modifier = Modifier.padding(10.dp),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Not composable itself: it adds one lazy item per message to the given LazyListScope, so it is
 * called from a lazy list's builder.
 */
private fun NativeBmsScreenMessageList(
    scope: LazyListScope,
    messages: MutableState<List<BmsMessage>>,
    messageToDelete: MutableState<BmsMessage?>,
    context: Context,
    mainExecutor: java.util.concurrent.Executor,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    playingAudioId: MutableState<String?>,
    activeMediaPlayer: MutableState<MediaPlayer?>
) {
    // Reads the list once into a local, so the count, the key lambda and every item index the same
    // list even if the holder is replaced later.
    val safeMessages = NativeBmsScreenGetMessages(messages)
    // Keys are message ids, so ids must be unique in the list; Compose rejects duplicate keys in
    // one lazy list.
    scope.items(
        count = safeMessages.size,
        key = { index -> NativeBmsScreenMessageKey(safeMessages[index]) }
    ) { index ->
        NativeBmsScreenMessageItem(
            messages = safeMessages,
            index = index,
            messageToDelete = messageToDelete,
            context = context,
            mainExecutor = mainExecutor,
            isHu = isHu,
            statusText = statusText,
            playingAudioId = playingAudioId,
            activeMediaPlayer = activeMediaPlayer
        )
    }
}

/**
 * Equal ids give equal keys, which lets Compose keep an item's state when the list is reordered or
 * grows.
 */
private fun NativeBmsScreenMessageKey(message: BmsMessage): Any = message.id

/**
 * Opens the system picker restricted to images; the chosen Uri, or null when the user cancels,
 * goes to the callback the launcher was created with.
 */
private fun NativeBmsScreenLaunchPhotoPicker(photoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    photoPickerLauncher.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
    )
}

@Composable
private fun RowScope.NativeBmsScreenImageLabel(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "Kép", "Image"))
}

/**
 * Same flow as the photo picker, restricted to videos.
 */
private fun NativeBmsScreenLaunchVideoPicker(videoPickerLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>) {
    videoPickerLauncher.launch(
        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
    )
}

@Composable
private fun RowScope.NativeBmsScreenVideoLabel(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "Videó", "Video"))
}

/**
 * Forwards every holder unchanged to NativeBmsScreenStopAndSendVoiceRecording; named arguments
 * keep the many same-typed MutableState parameters from being swapped.
 */
private fun NativeBmsScreenSendVoiceAction(
    connectedSocket: MutableState<BluetoothSocket?>,
    currentVoiceFile: MutableState<File?>,
    isRecordingVoice: MutableState<Boolean>,
    voiceRecorder: MutableState<MediaRecorder?>,
    ackedIds: SnapshotStateList<String>,
    messages: MutableState<List<BmsMessage>>,
    connectedDeviceAddress: MutableState<String?>,
    chatRootDir: File,
    sendLock: Any,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    mainExecutor: java.util.concurrent.Executor
) {
    NativeBmsScreenStopAndSendVoiceRecording(
        connectedSocket = connectedSocket,
        currentVoiceFile = currentVoiceFile,
        isRecordingVoice = isRecordingVoice,
        voiceRecorder = voiceRecorder,
        ackedIds = ackedIds,
        messages = messages,
        connectedDeviceAddress = connectedDeviceAddress,
        chatRootDir = chatRootDir,
        sendLock = sendLock,
        isHu = isHu,
        statusText = statusText,
        mainExecutor = mainExecutor
    )
}

@Composable
private fun RowScope.NativeBmsScreenSendVoiceLabel(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "⏹ Küldés", "⏹ Send"))
}

/**
 * Gets no socket or sendLock, so starting a recording reads only the device address holder, not
 * the connection.
 */
private fun NativeBmsScreenStartVoiceAction(
    context: Context,
    connectedDeviceAddress: MutableState<String?>,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    chatRootDir: File,
    voiceRecorder: MutableState<MediaRecorder?>,
    currentVoiceFile: MutableState<File?>,
    isRecordingVoice: MutableState<Boolean>
) {
    NativeBmsScreenStartVoiceRecording(
        context = context,
        connectedDeviceAddress = connectedDeviceAddress,
        isHu = isHu,
        statusText = statusText,
        chatRootDir = chatRootDir,
        voiceRecorder = voiceRecorder,
        currentVoiceFile = currentVoiceFile,
        isRecordingVoice = isRecordingVoice
    )
}

@Composable
private fun RowScope.NativeBmsScreenVoiceLabel(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "🎙 Hang", "🎙 Voice"))
}

// Sends a typing notice at most every 1.5 s while text is entered, and a stop notice once the field is cleared.
private fun NativeBmsScreenInputChanged(
    inputText: MutableState<String>,
    lastTypingSentTime: MutableLongState,
    connectedSocket: MutableState<BluetoothSocket?>,
    sendLock: Any,
    newText: String
) {
    // The field is updated first and always, so typed text shows even when no notice is sent.
    NativeBmsScreenSetInputText(inputText, newText)

    val currentTime = System.currentTimeMillis()
    // Example: last notice at 10000 ms and a keystroke at 11200 ms gives 1200, not over 1500, so
    // nothing is sent; at 11600 ms it gives 1600, so a notice is sent and the time becomes 11600.
    if (newText.isNotEmpty() && currentTime - NativeBmsScreenGetLastTypingSentTime(lastTypingSentTime) > 1500L) {
        NativeBmsScreenSetLastTypingSentTime(lastTypingSentTime, currentTime)
        NativeBmsScreenSendTypingPacket(connectedSocket, sendLock, true)
    } else if (newText.isEmpty()) {
        NativeBmsScreenSendTypingPacket(connectedSocket, sendLock, false)
    }
}

@Composable
private fun NativeBmsScreenMessagePlaceholder(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "Üzenet...", "Message..."))
}

private fun NativeBmsScreenSendTextAction(
    inputText: MutableState<String>,
    connectedSocket: MutableState<BluetoothSocket?>,
    sendLock: Any,
    ackedIds: SnapshotStateList<String>,
    messages: MutableState<List<BmsMessage>>,
    connectedDeviceAddress: MutableState<String?>,
    chatRootDir: File,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    mainExecutor: java.util.concurrent.Executor
) {
    // The text is read from the holder here, before it is cleared below, so the send routine gets
    // the value rather than the holder.
    NativeBmsScreenSendTextMessage(
        connectedSocket = connectedSocket,
        sendLock = sendLock,
        ackedIds = ackedIds,
        messages = messages,
        connectedDeviceAddress = connectedDeviceAddress,
        chatRootDir = chatRootDir,
        isHu = isHu,
        statusText = statusText,
        mainExecutor = mainExecutor,
        text = NativeBmsScreenGetInputText(inputText)
    )
    // Cleared once the call returns; nothing is read back from it, so the field is emptied
    // whatever the send outcome.
    NativeBmsScreenSetInputText(inputText, "")
}

@Composable
private fun RowScope.NativeBmsScreenSendLabel(isHu: MutableState<Boolean>) {
    Text(NativeBmsScreenTr(isHu, "Küld", "Send"))
}
