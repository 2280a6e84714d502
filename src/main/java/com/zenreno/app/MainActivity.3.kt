/*
 * Keeps one chat per Bluetooth device in step across three places: the Compose state list of
 * messages, a messages.json file in that device's folder, and the open socket. Each local edit
 * (append, delete, mark delivered) replaces messages.value with a new list and then writes that
 * whole list through nativeBmsScreenSaveChatHistory. Outgoing control packets share one frame
 * shape: a type byte, a 4-byte big-endian length, then the payload. They are written on a fresh
 * thread under sendLock, so frames from different threads never interleave on the stream.
 * Voice-message playback and call teardown keep their players and threads in shared MutableState
 * holders.
 */
package com.zenreno.app

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioTrack
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.DataOutputStream
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor
import org.json.JSONArray

// Reads the saved messages of one device; entries with no text and no existing media file are skipped.
private fun loadChatHistory(chatRootDir: File, address: String): List<BmsMessage> {
    val list = mutableListOf<BmsMessage>()
    try {
        val dir = nativeBmsScreenGetDeviceDir(chatRootDir, address)
        val file = File(dir, "messages.json")
        // A device with no saved file gets an empty history rather than an error.
        if (!file.exists()) return emptyList()
        val text = file.readText()
        val jsonArray = JSONArray(text)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            // An entry without an id gets a new random UUID, so its id differs on every load.
            val id = obj.optString("id", UUID.randomUUID().toString())
            val isMine = obj.getBoolean("isMine")
            val timestamp = obj.optString("timestamp", "")
            // Entries saved without the flag count as delivered.
            val delivered = obj.optBoolean("delivered", true)
            val text2 = if (obj.has("text")) obj.getString("text") else null
            val imagePath = if (obj.has("imagePath")) obj.getString("imagePath") else null
            val videoPath = if (obj.has("videoPath")) obj.getString("videoPath") else null
            val audioPath = if (obj.has("audioPath")) obj.getString("audioPath") else null
            val bmp = if (imagePath != null && File(imagePath).exists()) {
                BitmapFactory.decodeFile(imagePath)
            } else null
            // An image whose file exists but fails to decode leaves bmp null, so the entry is kept
            // only if it has text or another existing media file.
            if (text2 != null || bmp != null || (videoPath != null && File(videoPath).exists()) || (audioPath != null && File(audioPath).exists())) {
                list.add(BmsMessage(id, isMine, text2, imagePath, bmp, videoPath, audioPath, timestamp, delivered))
            }
        }
    } catch (e: Exception) {}
    // A parse failure partway through is swallowed, so the messages read before it are still
    // returned.
    return list
}

private fun appendMessage(ackedIds: SnapshotStateList<String>, messages: MutableState<List<BmsMessage>>, connectedDeviceAddress: MutableState<String?>, chatRootDir: File, msg: BmsMessage) {
    // An ACK can arrive before the message is appended. markMessageDelivered records its id in
    // ackedIds, so the message is marked delivered here when it is added.
    val finalMsg = if (msg.delivered || ackedIds.contains(msg.id)) msg.copy(delivered = true) else msg
    val updated = messages.value + finalMsg
    messages.value = updated
    nativeBmsScreenSaveChatHistory(chatRootDir, connectedDeviceAddress.value, updated)
}

private fun removeMessageById(messages: MutableState<List<BmsMessage>>, connectedDeviceAddress: MutableState<String?>, chatRootDir: File, targetId: String) {
    // An unknown id leaves both the state and the file untouched.
    val msgToDelete = messages.value.find { it.id == targetId } ?: return
    // Fájlok törlése
    msgToDelete.imagePath?.let { File(it).delete() }
    // Media files are deleted before the entry leaves the list, so no saved entry points at a
    // missing file.
    msgToDelete.videoPath?.let { File(it).delete() }
    msgToDelete.audioPath?.let { File(it).delete() }
    // Üzenet eltávolítása
    val updated = messages.value.filter { it.id != targetId }
    messages.value = updated
    // Mentés
    nativeBmsScreenSaveChatHistory(chatRootDir, connectedDeviceAddress.value, updated)
}

/**
 * Frame for id "ab": 06, 00 00 00 02, then the two UTF-8 bytes, 7 bytes in all. An empty id still
 * sends a frame with length 0.
 */
private fun sendDeletePacket(connectedSocket: MutableState<BluetoothSocket?>, sendLock: Any, msgId: String) {
    val socket = connectedSocket.value ?: return
    Thread {
        try {
            val outStream = DataOutputStream(socket.outputStream)
            val idBytes = msgId.toByteArray(Charsets.UTF_8)
            synchronized(sendLock) {
                outStream.writeByte(6) // DELETE
                outStream.writeInt(idBytes.size)
                outStream.write(idBytes)
                outStream.flush()
            }
        } catch (e: Exception) {}
    }.start()
}

/**
 * The payload is always one byte, 1 for typing and 0 for stopped, so the frame is 6 bytes.
 */
private fun sendTypingPacket(connectedSocket: MutableState<BluetoothSocket?>, sendLock: Any, typing: Boolean) {
    val socket = connectedSocket.value ?: return
    Thread {
        try {
            val outStream = DataOutputStream(socket.outputStream)
            synchronized(sendLock) {
                outStream.writeByte(7) // TYPING
                outStream.writeInt(1)
                outStream.writeByte(if (typing) 1 else 0)
                outStream.flush()
            }
        } catch (e: Exception) {}
    }.start()
}

private fun markMessageDelivered(ackedIds: SnapshotStateList<String>, messages: MutableState<List<BmsMessage>>, connectedDeviceAddress: MutableState<String?>, chatRootDir: File, msgId: String) {
    // The check keeps ackedIds free of duplicates when the same ACK arrives twice.
    if (!ackedIds.contains(msgId)) ackedIds.add(msgId)
    // Only entries with a matching id change, and the file is rewritten even if none match.
    val updated = messages.value.map { if (it.id == msgId) it.copy(delivered = true) else it }
    messages.value = updated
    nativeBmsScreenSaveChatHistory(chatRootDir, connectedDeviceAddress.value, updated)
}

/**
 * Uses the same frame shape as the delete packet, with type 9 and the UTF-8 message id as payload.
 */
private fun sendAckPacket(connectedSocket: MutableState<BluetoothSocket?>, sendLock: Any, msgId: String) {
    val socket = connectedSocket.value ?: return
    Thread {
        try {
            val outStream = DataOutputStream(socket.outputStream)
            val idBytes = msgId.toByteArray(Charsets.UTF_8)
            synchronized(sendLock) {
                outStream.writeByte(9) // ACK
                outStream.writeInt(idBytes.size)
                outStream.write(idBytes)
                outStream.flush()
            }
        } catch (e: Exception) {}
    }.start()
}

/**
 * The nickname is sent as UTF-8, so the length field counts bytes, not characters.
 */
private fun sendNicknamePacket(connectedSocket: MutableState<BluetoothSocket?>, sendLock: Any, nick: String) {
    val socket = connectedSocket.value ?: return
    Thread {
        try {
            val outStream = DataOutputStream(socket.outputStream)
            val nickBytes = nick.toByteArray(Charsets.UTF_8)
            synchronized(sendLock) {
                outStream.writeByte(10) // NICKNAME
                outStream.writeInt(nickBytes.size)
                outStream.write(nickBytes)
                outStream.flush()
            }
        } catch (e: Exception) {}
    }.start()
}

private fun deleteEntireDeviceHistory(chatRootDir: File, address: String) {
    try {
        val dir = nativeBmsScreenGetDeviceDir(chatRootDir, address)
        // Removes the whole device folder, including messages.json and every stored media file in
        // it.
        dir.deleteRecursively()
    } catch (e: Exception) {}
}

// ===== VIDEÓ / HANGÜZENET LEJÁTSZÁS =====

fun openVideoExternally(context: Context, isHu: MutableState<Boolean>, statusText: MutableState<String>, videoPath: String) {
    try {
        val file = File(videoPath)
        if (!file.exists()) { statusText.value = nativeBmsScreenTr(isHu, "A videófájl nem található", "Video file not found"); return }
        // The authority must match the FileProvider declared for the app. A file outside its
        // configured paths throws, and the catch below shows that error in statusText.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            // Without this grant, the chosen player app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, nativeBmsScreenTr(isHu, "Videó lejátszása", "Play video")))
    } catch (e: Exception) { statusText.value = nativeBmsScreenTr(isHu, "Nem sikerült megnyitni: ${e.message}", "Failed to open: ${e.message}") }
}

fun togglePlayVoiceMessage(playingAudioId: MutableState<String?>, activeMediaPlayer: MutableState<MediaPlayer?>, mainExecutor: Executor, isHu: MutableState<Boolean>, statusText: MutableState<String>, msg: BmsMessage) {
    val path = msg.audioPath ?: return
    // Ha ez az üzenet szól, leállítás
    if (playingAudioId.value == msg.id) {
        try { activeMediaPlayer.value?.stop(); activeMediaPlayer.value?.release() } catch (e: Exception) {}
        activeMediaPlayer.value = null
        playingAudioId.value = null
        return
    }
    // Más hangját leállítjuk
    try { activeMediaPlayer.value?.stop(); activeMediaPlayer.value?.release() } catch (e: Exception) {}
    try {
        val mp = MediaPlayer()
        mp.setDataSource(path)
        // prepare() runs synchronously on the calling thread and must finish before start().
        mp.prepare()
        // The state reset goes through mainExecutor because Compose state is updated from the
        // player callback. The player releases itself once it finishes.
        mp.setOnCompletionListener { nativeBmsScreenRunOnMain(mainExecutor) { playingAudioId.value = null; activeMediaPlayer.value = null }; it.release() }
        mp.start()
        activeMediaPlayer.value = mp
        playingAudioId.value = msg.id
    } catch (e: Exception) { statusText.value = nativeBmsScreenTr(isHu, "Hang lejátszási hiba: ${e.message}", "Audio playback error: ${e.message}") }
}

// ==================== VOIP / TELEFONÁLÁS ====================

private fun hasPermissions(requiredPermissions: Array<String>, context: Context): Boolean {
    // An empty array yields true, because all() holds on no elements.
    return requiredPermissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
}

fun stopAudioCall(
    isInCall: MutableState<Boolean>,
    audioRecordThread: MutableState<Thread?>,
    audioTrack: MutableState<AudioTrack?>,
    connectedSocket: MutableState<BluetoothSocket?>,
    sendLock: Any,
    sendNotify: Boolean
) {
    // Local teardown happens first and always runs, even when there is no socket to notify.
    isInCall.value = false
    audioRecordThread.value?.interrupt()
    audioRecordThread.value = null
    try { audioTrack.value?.stop(); audioTrack.value?.release() } catch (e: Exception) {}
    audioTrack.value = null
    if (sendNotify) {
        // With no connected socket, the function returns after local cleanup without sending
        // anything.
        val socket = connectedSocket.value ?: return
        Thread {
            try {
                val out = DataOutputStream(socket.outputStream)
                // Sends a type-4 frame with length 1 and a single 0 payload byte. It holds
                // sendLock like the other packet writers.
                synchronized(sendLock) { out.writeByte(4); out.writeInt(1); out.writeByte(0); out.flush() }
            } catch (e: Exception) {}
        }.start()
    }
}
