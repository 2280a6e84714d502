/*
 * Sends images and videos from content URIs to a Bluetooth peer and records them in the chat. An
 * image is decoded, scaled, JPEG-encoded, saved under the peer's directory, appended to the chat,
 * then written to the socket. A video is copied to a local file on a new thread, size-checked,
 * streamed in chunks with progress updates, and appended only after sending. Both use one frame
 * layout and hold the shared sendLock while writing, and every chat or status update is posted
 * through mainExecutor. The picker and camera handlers pass non-null URIs on, and the connection
 * handler loads stored history before handing off to the main executor.
 */
package com.zenreno.app

import android.app.NotificationManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID
import java.util.concurrent.Executor

// Background body of the image send: scales the picked image, stores it on disk, adds it to the chat and sends it.
fun nativeBmsScreenSendImageUriLambda150(
    context: Context,
    uri: Uri,
    peerAddress: String,
    msgId: String,
    socket: BluetoothSocket,
    sendLock: Any,
    chatRootDir: File,
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    connectedDeviceAddressState: MutableState<String?>,
    mainExecutor: Executor,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>
) {
    try {
        // A null stream or an undecodable image returns silently, with nothing saved, appended or
        // reported.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        val originalBitmap = BitmapFactory.decodeStream(inputStream)
        inputStream.close()
        if (originalBitmap == null) return
        
        val maxDimension = 640
        // The ratio fits the longer side into 640 and never enlarges: 1920x1080 gives min(0.333,
        // 0.593, 1) = 0.333, so 640x360, while 300x200 keeps ratio 1 and its size.
        val ratio = minOf(maxDimension.toFloat() / originalBitmap.width, maxDimension.toFloat() / originalBitmap.height, 1.0f)
        val width = (originalBitmap.width * ratio).toInt()
        val height = (originalBitmap.height * ratio).toInt()
        val scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, width, height, true)
        
        val byteArrayOutputStream = ByteArrayOutputStream()
        // JPEG at quality 65, so the bytes saved to disk are exactly the bytes sent.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 65, byteArrayOutputStream)
        val imageBytes = byteArrayOutputStream.toByteArray()
        
        // Save image to disk immediately
        val deviceDir = nativeBmsScreenGetDeviceDir(chatRootDir, peerAddress)
        // The name comes from the current time in milliseconds, so two images saved in the same
        // millisecond for one peer would share a file.
        val imgFile = File(deviceDir, "img_${System.currentTimeMillis()}.jpg")
        imgFile.writeBytes(imageBytes)
        
        // The message is appended before the socket write, so it shows in the chat even if sending
        // then fails and the catch only sets the status text.
        nativeBmsScreenRunOnMain(mainExecutor) {
            nativeBmsScreenAppendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = msgId, isMine = true, imagePath = imgFile.absolutePath, image = scaledBitmap))
        }
        
        val msgIdBytes = msgId.toByteArray(Charsets.UTF_8)
        // The size counts the 4-byte id length, the id and the image but not the type byte or this
        // int; a 36-byte id with 50000 image bytes gives 50040.
        val totalPayloadSize = 4 + msgIdBytes.size + imageBytes.size
        val dos = DataOutputStream(socket.outputStream)
        // Holding the shared lock keeps this frame's bytes together on the stream, so writers
        // using the same lock cannot interleave with it.
        synchronized(sendLock) {
            dos.writeByte(2) // Message Type: Image
            dos.writeInt(totalPayloadSize)
            dos.writeInt(msgIdBytes.size)
            dos.write(msgIdBytes)
            dos.write(imageBytes)
            dos.flush()
        }
    } catch (e: Exception) {
        // Any failure in decoding, saving or writing ends here; nativeBmsScreenTr gets isHuState
        // with a Hungarian and an English text.
        nativeBmsScreenRunOnMain(mainExecutor) { nativeBmsScreenLambda41(statusTextState, nativeBmsScreenTr(isHuState, "Képküldési hiba: ${e.message}", "Image send error: ${e.message}")) }
    }
}

private fun nativeBmsScreenSendVideoUri(
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceAddressState: MutableState<String?>,
    context: Context,
    sendLock: Any,
    chatRootDir: File,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    mainExecutor: Executor,
    transferProgressState: MutableState<String?>,
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    uri: Uri
) {
    // With no socket from nativeBmsScreenLambda46, the video is dropped before any thread starts
    // or file is written.
    val socket = nativeBmsScreenLambda46(connectedSocketState) ?: return
    // A missing address falls back to "unknown_device" as the directory key.
    val peerAddress = nativeBmsScreenLambda52(connectedDeviceAddressState) ?: "unknown_device"
    val msgId = UUID.randomUUID().toString()

    // The copy and send run on a new thread, so the caller returns at once.
    Thread {
        try {
            // First copy the URI stream to a local file to get its size and ensure it's readable
            val deviceDir = nativeBmsScreenGetDeviceDir(chatRootDir, peerAddress)
            val localVideoFile = File(deviceDir, "vid_${System.currentTimeMillis()}.mp4")
            // Copying first gives an exact length for the header; the elvis return fires only when
            // openInputStream yields null, since copyTo returns a Long otherwise.
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(localVideoFile).use { output ->
                    input.copyTo(output)
                }
            } ?: return@Thread

            val fileSize = localVideoFile.length()
            // An empty copy ends the thread with no status and no chat entry.
            if (fileSize <= 0) return@Thread
            // The limit is 20971520 bytes; an oversized copy is deleted and only a status text is
            // shown.
            if (fileSize > 20 * 1024 * 1024) {
                localVideoFile.delete()
                nativeBmsScreenRunOnMain(mainExecutor) {
                    nativeBmsScreenLambda41(statusTextState, nativeBmsScreenTr(isHuState, "A videó túl nagy (max. 20 MB)! Küldj rövidebb videót.", "Video is too large (max 20 MB)! Send a shorter video."))
                }
                return@Thread
            }

            val msgIdBytes = msgId.toByteArray(Charsets.UTF_8)
            // type(1 byte) + payloadSize(4 bytes) + msgIdLen(4 bytes) + msgId(X) + videoBytes(fileSize)
            val totalPayloadSize = 4 + msgIdBytes.size + fileSize.toInt()
            val dos = DataOutputStream(socket.outputStream)
            
            // The lock is held for the whole file stream, so other frames on the same lock wait
            // until the full video is written.
            synchronized(sendLock) {
                dos.writeByte(5) // Message Type: Video
                dos.writeInt(totalPayloadSize)
                dos.writeInt(msgIdBytes.size)
                dos.write(msgIdBytes)
                
                FileInputStream(localVideoFile).use { fis ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    var totalSent = 0L
                    
                    // read returns -1 at end of file, which ends the loop.
                    while (fis.read(buffer).also { bytesRead = it } > 0) {
                        dos.write(buffer, 0, bytesRead)
                        totalSent += bytesRead
                        // A progress update is posted per 8192-byte chunk; for a 1000000-byte
                        // file, the first chunk gives 0, the chunk reaching 999424 gives 99, and
                        // the last gives 100.
                        val progress = (totalSent.toFloat() / fileSize.toFloat() * 100).toInt()
                        nativeBmsScreenRunOnMain(mainExecutor) {
                            nativeBmsScreenLambda65(transferProgressState, nativeBmsScreenTr(isHuState, "Videó küldése: $progress%", "Sending video: $progress%"))
                        }
                    }
                }
                dos.flush()
            }
            
            // Unlike images, the video enters the chat only after the full send, together with
            // clearing the progress text.
            nativeBmsScreenRunOnMain(mainExecutor) {
                nativeBmsScreenLambda65(transferProgressState, null)
                nativeBmsScreenAppendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = msgId, isMine = true, videoPath = localVideoFile.absolutePath))
            }
        } catch (e: Exception) {
            // On failure the progress text is cleared before the error is shown, so no stale
            // percentage remains.
            nativeBmsScreenRunOnMain(mainExecutor) {
                nativeBmsScreenLambda65(transferProgressState, null)
                nativeBmsScreenLambda41(statusTextState, nativeBmsScreenTr(isHuState, "Videóküldési hiba: ${e.message}", "Video send error: ${e.message}"))
            }
        }
    }.start()
}

// Result of the image picker: sends the chosen image, if any.
fun nativeBmsScreenLambda161Lambda160(
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceAddressState: MutableState<String?>,
    context: Context,
    sendLock: Any,
    chatRootDir: File,
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    mainExecutor: Executor,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    uri: Uri?
) = uri?.let { nativeBmsScreenSendImageUri(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, ackedIds, messagesState, mainExecutor, isHuState, statusTextState, it) } ?: Unit

// Result of the video picker: sends the chosen video, if any.
fun nativeBmsScreenLambda163Lambda162(
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceAddressState: MutableState<String?>,
    context: Context,
    sendLock: Any,
    chatRootDir: File,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    mainExecutor: Executor,
    transferProgressState: MutableState<String?>,
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    uri: Uri?
) = uri?.let { nativeBmsScreenSendVideoUri(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, isHuState, statusTextState, mainExecutor, transferProgressState, ackedIds, messagesState, it) } ?: Unit

// Result of the camera capture: sends the taken photo on success and clears the pending URI.
fun nativeBmsScreenLambda165Lambda164(
    pendingCameraUriState: MutableState<Uri?>,
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceAddressState: MutableState<String?>,
    context: Context,
    sendLock: Any,
    chatRootDir: File,
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    mainExecutor: Executor,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    success: Boolean
) {
    // The URI is read before the result is handled because it is cleared afterwards whatever the
    // outcome.
    val uri = nativeBmsScreenLambda27(pendingCameraUriState)
    if (success && uri != null) {
        // Only a successful capture with a stored URI is sent, taking the same path as a picked
        // image.
        nativeBmsScreenSendImageUri(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, ackedIds, messagesState, mainExecutor, isHuState, statusTextState, uri)
    }
    // Cleared on success and failure alike, so a later capture never reuses this URI.
    nativeBmsScreenLambda28(pendingCameraUriState, null)
}

private fun nativeBmsScreenOnDeviceConnected(
    chatRootDir: File,
    context: Context,
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceNameState: MutableState<String?>,
    connectedDeviceAddressState: MutableState<String?>,
    messagesState: MutableState<List<BmsMessage>>,
    peerNicknameState: MutableState<String>,
    myNicknameState: MutableState<String>,
    sendLock: Any,
    isPeerTypingState: MutableState<Boolean>,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    notificationManager: NotificationManager,
    isAppForegroundState: MutableState<Boolean>,
    mainExecutor: Executor,
    socket: BluetoothSocket,
    name: String,
    address: String
) {
    // History is read on the calling thread, and only the result is handed to the main executor.
    val loadedHistory = nativeBmsScreenLoadChatHistory(chatRootDir, address)
    nativeBmsScreenRunOnMain(mainExecutor) {
        // All the connection's state and the loaded history go to
        // nativeBmsScreenOnDeviceConnectedLambda166 on the main executor.
        nativeBmsScreenOnDeviceConnectedLambda166(socket, name, address, loadedHistory, context, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, sendLock, isPeerTypingState, isHuState, statusTextState, notificationManager, isAppForegroundState)
    }
}
