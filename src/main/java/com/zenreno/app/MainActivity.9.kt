/*
 * Lays out the top row of the native BMS card, with a tappable name column on the left and the
 * call controls on the right. Shared screen state arrives as MutableState holders: reading .value
 * during composition ties recomposition to those values, and the click lambdas pass the same
 * holders to openNicknameDialog, hangUp and startCall for use at click time. sendLock is handed
 * through unchanged and also keys the remembered hang-up and call lambdas.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.media.AudioTrack
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.Executor

// Part of the native BMS screen's card content: the row with the peer nickname and
// connected device line, the typing indicator, and the call buttons.
@Composable
private fun ColumnScope.NativeBmsCardContent(
    peerNickname: MutableState<String?>,
    tempNicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>,
    connectedDeviceName: MutableState<String?>,
    isPeerTyping: MutableState<Boolean>,
    isHu: MutableState<Boolean>,
    sendLock: Any,
    context: Context,
    isInCall: MutableState<Boolean>,
    isOutgoingRinging: MutableState<Boolean>,
    audioRecordThread: MutableState<Thread?>,
    audioTrack: MutableState<AudioTrack?>,
    connectedSocket: MutableState<BluetoothSocket?>,
    isIncomingRinging: MutableState<Boolean>,
    mainExecutor: Executor,
    statusText: MutableState<String>,
    connectedDeviceAddress: MutableState<String?>,
    messages: MutableState<List<Pair<String, MessageRow>>>,
) {
    // SpaceBetween with a weight(1f) name column lets the name take all leftover width, so the
    // buttons sit at the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Null, empty and whitespace-only nicknames all count as absent; nickname X1 with device
        // Phone shows "✎ X1 (Phone)", and a null device name shows as empty, giving "✎ X1 ()".
        val hasNick = !peerNickname.value.isNullOrBlank()
        // Remembered with no keys, so the lambda keeps the holders from the first composition;
        // because it reads them when tapped, it still sees their current values.
        val editAction = remember { { openNicknameDialog(peerNickname, tempNicknameInput, showNicknameDialog) } }
        Column(
            modifier = Modifier
                .weight(1f)
                .combinedClickable(onClick = editAction, onLongClick = {}),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Tapping the name opens the nickname editor.
            Text(
                text = if (hasNick) "✎ ${peerNickname.value} (${connectedDeviceName.value.orEmpty()})" else "✎ ${connectedDeviceName.value.orEmpty()}",
                style = MaterialTheme.typography.titleSmall,
            )
            // The typing line appears only while isPeerTyping is true; tr gets isHu along with the
            // Hungarian and English strings.
            if (isPeerTyping.value) {
                Text(
                    text = tr(isHu, "Éppen ír...", "Typing..."),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Ringing out counts as busy too, so an outgoing ring that has not yet connected
            // already switches the button to error colors.
            val inCall = isInCall.value || isOutgoingRinging.value
            val hangupColors = if (inCall) {
                // Theme error color while a call is active or ringing out.
                ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
            } else {
                // Default colors otherwise.
                ButtonDefaults.buttonColors()
            }
            // Rebuilt only when the sendLock object changes identity; the state holders passed to
            // hangUp are captured at that point.
            val hangupAction = remember(sendLock) { { hangUp(isInCall, isOutgoingRinging, audioRecordThread, audioTrack, connectedSocket, sendLock) } }
            Button(onClick = hangupAction, colors = hangupColors) {
                // The hang-up button has no fixed label; its content is whatever callButtons
                // emits, and callButtons receives the ringing and call state.
                callButtons(
                    isIncomingRinging = isIncomingRinging,
                    isHu = isHu,
                    sendLock = sendLock,
                    context = context,
                    mainExecutor = mainExecutor,
                    connectedSocket = connectedSocket,
                    isInCall = isInCall,
                    statusText = statusText,
                    audioTrack = audioTrack,
                    audioRecordThread = audioRecordThread,
                    isOutgoingRinging = isOutgoingRinging,
                )
            }
            // Keyed on both sendLock and context, so a new Context also rebuilds the lambda;
            // startCall receives the connection, message list and status holders.
            val callAction = remember(sendLock, context) { { startCall(context, isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, connectedDeviceName, connectedDeviceAddress, messages, isPeerTyping, isHu, statusText) } }
            TextButton(onClick = callAction) {
                // The TextButton's label comes from textButtonLabel, based on isHu.
                textButtonLabel(isHu)
            }
        }
    }
}
