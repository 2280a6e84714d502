/*
 * Tears down a screen's Bluetooth and media resources when its disposable effect leaves
 * composition. The steps run in a fixed order.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Képernyő Disposable effect logika.
 * Műveletek: unregisterReceiver, stopAudioCall, BmsBackgroundService.stop,
 * getActiveMediaPlayer?.release és getVoiceRecorder?.release közös try-catch-ben,
 * getServerThread?.interrupt, getConnectedSocket?.close.
 */
class AudioCallDisposable(
    private val context: Context,
    private val receiver: DeviceFoundReceiver,
    private val isInCall: MutableState<Boolean>,
    private val audioRecordThread: MutableState<Thread?>,
    private val audioTrack: MutableState<AudioTrack?>,
    private val connectedSocket: MutableState<BluetoothSocket?>,
    private val sendLock: Any,
    private val activeMediaPlayer: MutableState<MediaPlayer?>,
    private val voiceRecorder: MutableState<MediaRecorder?>,
    private val serverThread: MutableState<Thread?>
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver must already be registered with this context, because an unregistered
        // receiver makes this call throw before any cleanup runs.
        context.unregisterReceiver(receiver)
        stopAudioCall(isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, false)
        BmsBackgroundService.stop(context)
        // Release failures are swallowed so the thread interrupt and socket close still run. An
        // exception from the player skips the recorder release.
        try {
            getActiveMediaPlayer(activeMediaPlayer)?.release()
            getVoiceRecorder(voiceRecorder)?.release()
        } catch (_: Exception) {}
        // Interrupting the server thread comes before closing the socket.
        getServerThread(serverThread)?.interrupt()
        getConnectedSocket(connectedSocket)?.close()
    }
}
