/*
 * Sends the outgoing traffic of a Bluetooth chat session: live call audio, text lines, recorded
 * voice notes and images. Each send writes a framed packet to the connected socket's output
 * stream: a type byte, a big-endian int length from DataOutputStream, then the payload. Every
 * frame is written inside synchronized(sendLock), so frames from the call thread and from the text
 * and voice senders never interleave. Shared state lives in Compose MutableState holders that are
 * read and written through small helpers, socket writes run on new threads, and UI feedback is
 * posted back through runOnMain.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.text.Charsets

/**
 * Start full-duplex PCM audio call over Bluetooth socket.
 * - Mikrofon rögzítés (AudioRecord) → PCM csomag (type 3)
 * - Hangszóró lejátszás (AudioTrack STREAM mód)
 */
private fun startAudioCall(
    context: Context,
    connectedSocketState: MutableState<BluetoothSocket?>,
    isInCallState: MutableState<Boolean>,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    audioTrackState: MutableState<AudioTrack?>,
    sendLock: Any,
    audioRecordThreadState: MutableState<Thread?>,
    mainExecutor: Executor,
    sendBegin: Boolean
) {
    // Returns with no effect if no socket is connected or a call is already active, so a second
    // start cannot open another recorder and track.
    val socket = getConnectedSocket(connectedSocketState) ?: return
    if (isInCall(isInCallState)) return
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        setStatusText(statusTextState, tr(isHuState, "Engedélyezd a Mikrofont a Beállításokban!", "Allow Microphone in Settings!"))
        return
    }
    // 16 kHz mono 16-bit PCM is 32,000 bytes of audio per second in each direction, and the frames
    // carry raw samples with no format information.
    val sampleRate = 16000
    val channelInConfig = AudioFormat.CHANNEL_IN_MONO
    val channelOutConfig = AudioFormat.CHANNEL_OUT_MONO
    val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    val minInBuf = AudioRecord.getMinBufferSize(sampleRate, channelInConfig, audioFormat)
    val minOutBuf = AudioTrack.getMinBufferSize(sampleRate, channelOutConfig, audioFormat)
    // getMinBufferSize returns a negative error code when the device rejects the format, and zero
    // is rejected here as well.
    if (minInBuf <= 0 || minOutBuf <= 0) {
        setStatusText(statusTextState, tr(isHuState, "A hangeszköz nem támogatott ezen a telefonon", "Audio hardware not supported on this device"))
        return
    }
    try {
        // Buffers have a floor of 1024 bytes. For example, a reported minimum of 640 becomes 1024,
        // while 1280 stays 1280.
        val bufSize = maxOf(minInBuf, 1024)
        val outBufSize = maxOf(minOutBuf, 1024)
        // Hangszóró lejátszó — VOICE_COMMUNICATION használat, beszéd tartalom
        val track = android.media.AudioTrack.Builder()
            .setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                android.media.AudioFormat.Builder()
                    .setEncoding(audioFormat)
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelOutConfig)
                    .build()
            )
            .setBufferSizeInBytes(outBufSize)
            .setTransferMode(android.media.AudioTrack.MODE_STREAM)
            .apply { if (android.os.Build.VERSION.SDK_INT >= 26) setPerformanceMode(android.media.AudioTrack.PERFORMANCE_MODE_LOW_LATENCY) }
            .build()
        // isInCall is set to true before the recording thread starts because its loop tests that
        // flag and would otherwise exit at once.
        track.play()
        setAudioTrack(audioTrackState, track)
        setInCall(isInCallState, true)
        // When sendBegin is set, a type-4 frame goes out with length 1 and a single payload byte
        // of 1. It runs on its own thread so the caller never blocks on socket I/O, and write
        // failures are dropped silently.
        if (sendBegin) {
        // Notify the peer that a call is starting (packet type 4)
        Thread {
            try {
                val out = DataOutputStream(socket.getOutputStream())
                synchronized(sendLock) {
                    out.writeByte(4)
                    out.writeInt(1)
                    out.writeByte(1)
                    out.flush()
                }
            } catch (e: Exception) {}
        }.start()
        }
        // Mikrofon felvétel közvetlenül csomag formájában küldi a PCM blokkokat! (Nem Base64 UI text)
        val t = Thread {
            var recorder: android.media.AudioRecord? = null
            // Each read takes at most 1024 bytes, which is 512 samples or 32 ms at this format. A
            // full type-3 frame is therefore 1 + 4 + 1024 = 1029 bytes on the wire.
            val audioBuffer = ByteArray(1024)
            var echoCanceler: android.media.audiofx.AcousticEchoCanceler? = null
            try {
                recorder = android.media.AudioRecord(android.media.MediaRecorder.AudioSource.MIC, sampleRate, channelInConfig, audioFormat, bufSize)
                // The status update and teardown go through runOnMain so that Compose state is
                // touched on the main thread. The finally block still releases the recorder.
                if (recorder.state != android.media.AudioRecord.STATE_INITIALIZED) {
                    runOnMain(mainExecutor) { setStatusText(statusTextState, tr(isHuState, "Mikrofon indítása sikertelen", "Microphone initialization failed")); stopAudioCall(isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, false) }
                    return@Thread
                }
                // Hardveres visszhangcsillapítás, ha az eszköz támogatja
                if (AcousticEchoCanceler.isAvailable()) {
                    try {
                        echoCanceler = AcousticEchoCanceler.create(recorder.audioSessionId)
                        echoCanceler?.setEnabled(true)
                    } catch (_: Exception) {}
                }
                recorder.startRecording()
                val out = DataOutputStream(socket.getOutputStream())
                // The blocking recorder.read paces the loop to real time. The loop stops when the
                // call flag is cleared, when the thread is interrupted, or when the socket reports
                // that it is not connected.
                while (isInCall(isInCallState) && !Thread.currentThread().isInterrupted && socket.isConnected) {
                    val readCount = recorder.read(audioBuffer, 0, audioBuffer.size)
                    // A zero or negative readCount, which is an AudioRecord error code, sends
                    // nothing and the loop reads again.
                    if (readCount > 0) {
                        // The lock is held for one frame only, so text and voice frames can go out
                        // between audio frames but never inside one.
                        synchronized(sendLock) {
                            out.writeByte(3)  // AUDIO_PCM: direct binary PCM, no Base64
                            out.writeInt(readCount)
                            out.write(audioBuffer, 0, readCount)
                            out.flush()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any write or recorder failure, such as a closed socket, ends the loop here and
                // tears the call down on the main thread.
                runOnMain(mainExecutor) { setStatusText(statusTextState, tr(isHuState, "Hívás hiba: ${e.message}", "Call error: ${e.message}")); stopAudioCall(isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, false) }
            } finally {
                try { echoCanceler?.release() } catch (_: Exception) {}
                // stop is called only while the recorder is still recording, and release is
                // attempted in every case.
                try { if (recorder != null && recorder.recordingState == android.media.AudioRecord.RECORDSTATE_RECORDING) recorder.stop(); recorder?.release() } catch (_: Exception) {}
            }
        }
        // The thread is stored before start so that stopAudioCall, which receives
        // audioRecordThreadState, can reach it.
        setAudioRecordThread(audioRecordThreadState, t)
        t.start()
    } catch (e: Exception) {
        // Failures during setup, for example AudioTrack.Builder.build rejecting the parameters,
        // are reported and any partly started call is torn down.
        setStatusText(statusTextState, tr(isHuState, "Hívás indítási hiba: ${e.message}", "Failed to start call: ${e.message}"))
        stopAudioCall(isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, false)
    }
}
/**
 * Sends a text line as a type-1 frame. The message is first added to the local list under a fresh
 * random id, and the same id goes into the payload.
 */
private fun sendTextMessage(
    connectedSocketState: MutableState<BluetoothSocket?>,
    sendLock: Any,
    mInFlightAcks: SnapshotStateList<String>,
    messagesState: MutableState<MutableList<BmsMessage>>,
    connectedDeviceAddressState: MutableState<String?>,
    chatRootDir: File,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    mainExecutor: Executor,
    text: String
) {
    val socket = getConnectedSocket(connectedSocketState) ?: return
    if (text.isBlank()) return
    val messageId = UUID.randomUUID().toString()
    // The typing indicator is cleared before the message is sent.
    sendTypingPacket(connectedSocketState, sendLock, false)
    
    appendMessage(mInFlightAcks, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = messageId, isOutgoing = true, text = text, timestamp = BmsExtensions.currentTime()))
    Thread { 
        try {
            val out = DataOutputStream(socket.getOutputStream())
            // The length written is the UTF-8 byte count, not the character count. For example, a
            // 36-character UUID, the '|' and "hi" make 39 bytes, and each 'é' in the text adds two
            // bytes.
            val payload = "$messageId|$text".toByteArray(Charsets.UTF_8)
            synchronized(sendLock) {
                out.writeByte(1)  // TEXT
                out.writeInt(payload.size)
                out.write(payload)
                out.flush()
            }
        } catch (e: IOException) {
            // A failed write is shown only in the status text, and the message already added
            // locally stays in the list.
            runOnMain(mainExecutor) { setStatusText(statusTextState, tr(isHuState, "Küldési hiba: ${e.message}", "Send error: ${e.message}")) }
        }
    }.start()
}
/**
 * Records a voice note into the folder for the connected device. The file is named after the
 * current time in milliseconds, and the recorder and file are kept in state so
 * stopAndSendVoiceRecording can finish them. Without a connected device address the function
 * returns silently.
 */
private fun startVoiceRecording(
    context: Context,
    connectedDeviceAddressState: MutableState<String?>,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    chatRootDir: File,
    voiceRecorderState: MutableState<MediaRecorder?>,
    currentVoiceFileState: MutableState<File?>,
    isRecordingVoiceState: MutableState<Boolean>
) {
    val deviceAddr = getConnectedDeviceAddress(connectedDeviceAddressState) ?: return
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        setStatusText(statusTextState, tr(isHuState, "Engedélyezd a Mikrofont!", "Allow Microphone!"))
        return
    }
    try {
        val dir = getDeviceDir(chatRootDir, deviceAddr)
        val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        // The MediaRecorder(Context) constructor exists from API 31. Older versions use the
        // no-argument constructor.
        val recorder = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
        // MediaRecorder is a state machine, so this order is required: source, output format,
        // encoder settings, output file, prepare, then start. Calls made out of order throw
        // IllegalStateException. At 32 kbit/s AAC the file grows by about 4 KB per second.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(32000)
        recorder.setAudioSamplingRate(16000)
        recorder.setOutputFile(file.absolutePath)
        recorder.prepare()
        recorder.start()
        setVoiceRecorder(voiceRecorderState, recorder)
        setCurrentVoiceFile(currentVoiceFileState, file)
        setRecordingVoice(isRecordingVoiceState, true)
    } catch (e: Exception) {
        // On failure the recording flag is cleared, and no recorder or file is stored in state.
        setStatusText(statusTextState, tr(isHuState, "Hangfelvétel hiba: ${e.message}", "Voice record error: ${e.message}"))
        setRecordingVoice(isRecordingVoiceState, false)
    }
}
private fun stopAndSendVoiceRecording(
    connectedSocketState: MutableState<BluetoothSocket?>,
    currentVoiceFileState: MutableState<File?>,
    isRecordingVoiceState: MutableState<Boolean>,
    voiceRecorderState: MutableState<MediaRecorder?>,
    mInFlightAcks: SnapshotStateList<String>,
    messagesState: MutableState<MutableList<BmsMessage>>,
    connectedDeviceAddressState: MutableState<String?>,
    chatRootDir: File,
    sendLock: Any,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    mainExecutor: Executor
) {
    // The socket and file are captured first because the state holders for the recorder and file
    // are cleared below.
    val socket = getConnectedSocket(connectedSocketState)
    val voiceFile = getCurrentVoiceFile(currentVoiceFileState)
    setRecordingVoice(isRecordingVoiceState, false)
    try {
        // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
        // example after a very short tap. The exception is swallowed so that the rest of the
        // cleanup still runs.
        getVoiceRecorder(voiceRecorderState)?.stop()
        getVoiceRecorder(voiceRecorderState)?.release()
    } catch (e: Exception) {}
    setVoiceRecorder(voiceRecorderState, null)
    setCurrentVoiceFile(currentVoiceFileState, null)
    
    // Files under 500 bytes count as too short and are deleted, and so is any file recorded while
    // no socket is connected.
    if (socket != null && voiceFile != null && voiceFile.exists() && voiceFile.length() >= 500) {
        val messageId = UUID.randomUUID().toString()
        appendMessage(mInFlightAcks, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = messageId, isOutgoing = true, mediaPath = voiceFile.absolutePath))
        Thread {
            try {
                // The whole file is read into memory and written as one frame.
                val fileBytes = voiceFile.readBytes()
                val idBytes = messageId.toByteArray(Charsets.UTF_8)
                // The length covers the 4-byte id length, the id and the audio bytes. For example,
                // a 36-byte UUID and a 20,000-byte file give 4 + 36 + 20,000 = 20,040.
                val totalPayload = 4 + idBytes.size + fileBytes.size
                val out = DataOutputStream(socket.getOutputStream())
                synchronized(sendLock) {
                    out.writeByte(8)  // AUDIO
                    out.writeInt(totalPayload)
                    out.writeInt(idBytes.size)
                    out.write(idBytes)
                    out.write(fileBytes)
                    out.flush()
                }
            } catch (e: Exception) {
                runOnMain(mainExecutor) { setStatusText(statusTextState, tr(isHuState, "Hangüzenet küldési hiba: ${e.message}", "Voice send error: ${e.message}")) }
            }
        }.start()
    } else {
        voiceFile?.delete()
    }
}
private fun sendImageUri(
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceAddressState: MutableState<String?>,
    context: Context,
    sendLock: Any,
    chatRootDir: File,
    mInFlightAcks: SnapshotStateList<String>,
    messagesState: MutableState<MutableList<BmsMessage>>,
    mainExecutor: Executor,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String?>,
    uri: Uri
) {
    // A socket is required, but a missing device address falls back to "unknown_device". Reading
    // the image and sending it both happen off the caller's thread in sendImageUriTask.
    val socket = getConnectedSocket(connectedSocketState) ?: return
    val deviceAddr = getConnectedDeviceAddress(connectedDeviceAddressState) ?: "unknown_device"
    val msgId = UUID.randomUUID().toString()
    Thread { sendImageUriTask(context, uri, deviceAddr, msgId, socket, sendLock, chatRootDir, mInFlightAcks, messagesState, connectedDeviceAddressState, mainExecutor, isHuState, statusTextState) }.start()
}
