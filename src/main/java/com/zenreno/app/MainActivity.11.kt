/*
 * Shows an incoming-call row with a ringing label and accept and decline buttons, each wired to a
 * remembered lambda. Both handlers first clear the ringing flag and stop the ring. Accept then
 * sends a short framed message over the connected Bluetooth socket on a background thread and
 * starts the audio call, while decline stops the audio call. All state lives in MutableState
 * holders passed in by the caller, and sendLock is the monitor shared with other writers to the
 * socket.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.media.AudioTrack
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.io.DataOutputStream
import java.util.concurrent.Executor

// This part of MainActivity.kt holds the incoming-call panel of the native BMS screen: the ringing
// text and the accept and decline buttons. tr, startAudioCall and stopAudioCall are declared in
// other parts of the file.

// === Incoming call UI ===
@Composable
fun incomingCallContent(
    isHu: MutableState<Boolean>,
    sendLock: Any,
    context: Context,
    mainExecutor: Executor,
    isIncomingRinging: MutableState<Boolean>,
    connectedSocket: MutableState<BluetoothSocket?>,
    isInCall: MutableState<Boolean>,
    statusText: MutableState<String>,
    audioTrack: MutableState<AudioTrack?>,
    audioRecordThread: MutableState<Thread?>
) {
    Row(
        modifier = Modifier
            .padding(10.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(tr(isHu, "📞 Bejövő hívás...", "📞 Incoming call..."), fontWeight = FontWeight.Bold)

        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The lambda is rebuilt only when sendLock, context or mainExecutor change; it reads
            // connectedSocket and the other holders when clicked, so it always sees their current
            // values.
            val acceptCall = remember(sendLock, context, mainExecutor) {
                fun() {
                    // Megállítjuk a csengetést
                    isIncomingRinging.value = false
                    BmsExtensions.stopRinging()

                    // Hívásfogadás jelzése a kapcsolódó eszköznek
                    val sock = connectedSocket.value
                    // With no socket, no accept frame is sent, but the audio call below is still
                    // started.
                    if (sock != null) {
                        // The write runs on its own thread because socket output can block; any
                        // exception is swallowed, so a failed write goes unreported.
                        Thread {
                            try {
                                val out = DataOutputStream(sock.getOutputStream())
                                // Holding sendLock keeps this frame's six bytes (1 command byte, a
                                // 4-byte length, then a 1-byte payload) from interleaving with
                                // other frames written under the same lock.
                                synchronized(sendLock) {
                                    out.writeByte(4) // Call Accept Command
                                    out.writeInt(1) // Length 1
                                    out.writeByte(2)
                                    out.flush()
                                }
                            } catch (e: Exception) {}
                        }.start()
                    }

                    // Called right after the thread starts, without waiting for it, so audio setup
                    // can begin before the accept frame has been written.
                    startAudioCall(
                        context, connectedSocket, isInCall, isHu,
                        statusText, audioTrack, sendLock, audioRecordThread, mainExecutor,
                        false
                    )
                }
            }
            Button(onClick = acceptCall, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF16A34A))) {
                Text(tr(isHu, "Felvesz", "Accept"))
            }

            val declineCall = remember(sendLock) {
                fun() {
                    isIncomingRinging.value = false
                    BmsExtensions.stopRinging()
                    // Decline sends no frame of its own here; after clearing the ring it leaves
                    // the teardown entirely to stopAudioCall.
                    stopAudioCall(isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, true)
                }
            }
            Button(onClick = declineCall, colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)) {
                Text(tr(isHu, "Elutasít", "Decline"))
            }
        }
    }
}
