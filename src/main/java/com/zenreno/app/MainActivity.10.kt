/*
 * Call controls for a Bluetooth peer link: opening the nickname dialog, starting or cancelling a
 * call, and drawing the call button's content. All state lives in MutableState holders passed in
 * by the caller, so changes here recompose the screen. Every write to the shared socket is wrapped
 * in synchronized(sendLock), so frames from different threads don't interleave.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.media.AudioTrack
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.DataOutputStream
import java.util.concurrent.Executor

private fun onNicknameClick(
    peerNickname: MutableState<String?>,
    tempNicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>
) {
    // A null nickname pre-fills the dialog with an empty string.
    tempNicknameInput.value = peerNickname.value ?: ""
    showNicknameDialog.value = true
}

private fun noOp() {}

private fun onCallToggle(
    isInCall: MutableState<Boolean>,
    isOutgoingRinging: MutableState<Boolean>,
    audioRecordThread: MutableState<Thread?>,
    audioTrack: MutableState<AudioTrack?>,
    connectedSocket: MutableState<BluetoothSocket?>,
    sendLock: Any
) {
    // A press during a call or an outgoing ring ends it. Otherwise it starts ringing, and
    // isOutgoingRinging becomes true even when no socket is connected.
    if (isInCall.value || isOutgoingRinging.value) {
        isOutgoingRinging.value = false
        stopAudioCall(isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, true)
    } else {
        isOutgoingRinging.value = true
        val socket = connectedSocket.value
        if (socket != null) {
            // Ask the peer to start a call
            Thread {
                try {
                    val out = DataOutputStream(socket.outputStream)
                    // The byte, int and byte are written and flushed under the lock so they reach
                    // the peer as one unbroken frame.
                    synchronized(sendLock) {
                        out.writeByte(4)
                        out.writeInt(1)
                        out.writeByte(1)
                        out.flush()
                    }
                } catch (_: Exception) {}
            }.start()
        }
    }
}

@Composable
private fun CallButtonContent(
    isIncomingRinging: MutableState<Boolean>,
    isHu: MutableState<Boolean>,
    sendLock: Any,
    context: Context,
    mainExecutor: Executor,
    connectedSocket: MutableState<BluetoothSocket?>,
    isInCall: MutableState<Boolean>,
    statusText: MutableState<String>,
    audioTrack: MutableState<AudioTrack?>,
    audioRecordThread: MutableState<Thread?>,
    isOutgoingRinging: MutableState<Boolean>
) {
    // The incoming-call panel shows only while isIncomingRinging is true.
    if (isIncomingRinging.value) {
        Spacer(Modifier.height(6.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            CallButtonDetails(isHu, sendLock, context, mainExecutor, isIncomingRinging, connectedSocket, isInCall, statusText, audioTrack, audioRecordThread)
        }
    }

    Text(
        when {
            isInCall.value -> tr(isHu, "Befejez", "End")
            isOutgoingRinging.value -> tr(isHu, "Csörög...", "Ringing...")
            else -> tr(isHu, "Hívás", "Call")
        }
    )
}
