/*
 * Builds the Compose title and button column of a per-message options menu, driven entirely by
 * MutableState holders passed in by the caller. Each button offers an action that fits the message
 * (copy, save media, delete on both sides, remove locally) and then resets the selected message to
 * null, except the remove button, which hands that state to removeFromChat. Labels pass a
 * Hungarian and an English string to tr along with isHu.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

/**
 * Passing null as the selected message marks that no message is chosen for options.
 */
private fun clearMessageToDelete(messageToDelete: MutableState<BmsMessage?>) {
    setMessageToDelete(messageToDelete, null)
}

@Composable
private fun messageOptionsTitle(isHu: MutableState<Boolean>) {
    Text(tr(isHu, "Üzenet műveletek", "Message options"))
}

// Action buttons for one message: copy text, save media, delete for both sides (own messages), remove locally.
@Composable
private fun messageOptionsContent(
    targetMsg: BmsMessage,
    context: Context,
    chatRootDir: File,
    sendLock: Any,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    messageToDelete: MutableState<BmsMessage?>,
    messages: MutableState<List<BmsMessage>>,
    connectedDeviceAddress: MutableState<String?>,
    connectedSocket: MutableState<BluetoothSocket?>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Blank or null text hides the copy button, so media-only messages never offer it.
        if (!targetMsg.text.isNullOrBlank()) {
            OutlinedButton(onClick = {
                BmsExtensions.copyTextToClipboard(context, targetMsg.text)
                setStatusText(statusText, tr(isHu, "Szöveg a vágólapra másolva", "Text copied to clipboard"))
                setMessageToDelete(messageToDelete, null)
            }, modifier = Modifier.fillMaxWidth()) {
                Text(tr(isHu, "📋 Szöveg másolása", "📋 Copy text"))
            }
        }
        // The save button appears when any of the three media paths is set.
        if (targetMsg.imagePath != null || targetMsg.videoPath != null || targetMsg.audioPath != null) {
            OutlinedButton(onClick = {
                val (sourcePath, mimeType, fileName) = when {
                    // The first non-null path wins in the order image, video, audio, so the later
                    // branches only run when the earlier paths are null. The name gets a
                    // millisecond timestamp, so two saves get different names unless they fall in
                    // the same millisecond.
                    targetMsg.imagePath != null -> Triple(targetMsg.imagePath, "image/jpeg", "BMS_${System.currentTimeMillis()}.jpg")
                    targetMsg.videoPath != null -> Triple(targetMsg.videoPath, "video/mp4", "BMS_${System.currentTimeMillis()}.mp4")
                    else -> Triple(targetMsg.audioPath!!, "audio/mp4", "BMS_${System.currentTimeMillis()}.m4a")
                }
                val ok = BmsExtensions.saveMediaToPublicStorage(context, sourcePath, mimeType, fileName)
                setStatusText(statusText, if (ok) tr(isHu, "Mentve a Galériába / Letöltésekbe!", "Saved to Gallery / Downloads!") else tr(isHu, "Mentés sikertelen", "Failed to save"))
                setMessageToDelete(messageToDelete, null)
            }, modifier = Modifier.fillMaxWidth()) {
                Text(tr(isHu, "💾 Mentés a telefonra", "💾 Save to device"))
            }
        }
        // Both-sides delete is offered only for the user's own messages: the message is removed
        // locally by id before the delete packet with the same id is sent.
        if (targetMsg.isMine) {
            OutlinedButton(onClick = {
                removeMessageById(messages, connectedDeviceAddress, chatRootDir, targetMsg.id)
                sendDeletePacket(connectedSocket, sendLock, targetMsg.id)
                setMessageToDelete(messageToDelete, null)
            }, modifier = Modifier.fillMaxWidth()) {
                deleteButtonLabel(isHu, this)
            }
        }
        // Shown for every message; this branch sends no packet itself.
        OutlinedButton(onClick = {
            removeFromChat(targetMsg, messages, connectedDeviceAddress, chatRootDir, messageToDelete)
        }, modifier = Modifier.fillMaxWidth()) {
            removeFromChatLabel(isHu, this)
        }
    }
}
