package com.zenreno.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

private const val MAX_VIDEO_BYTES = 20L * 1024 * 1024
private const val MSG_CHANNEL_ID = "bms_incoming_messages"
private const val MSG_NOTIF_ID = 2002
private const val SERVICE_NAME = "BMS_Service"
private val BMS_UUID: UUID = UUID.fromString("8ce255c0-200a-11e0-ac64-0800200c9a66")

@Composable
fun NativeBmsScreen(modifier: Modifier = Modifier, isDarkTheme: Boolean, onToggleTheme: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val mainExecutor = remember { androidx.core.content.ContextCompat.getMainExecutor(context) }
    val bluetoothManager = remember { context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager }
    val bluetoothAdapter: BluetoothAdapter? = remember { bluetoothManager.adapter }
    val notificationManager = remember {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    val prefs = remember { context.getSharedPreferences("bms_prefs", Context.MODE_PRIVATE) }

    var isHu by remember { mutableStateOf(prefs.getString("lang", "hu") == "hu") }
    var myNickname by remember { mutableStateOf(prefs.getString("nickname", "") ?: "") }
    var peerNickname by remember { mutableStateOf<String?>(null) }
    var showNicknameDialog by remember { mutableStateOf(false) }
    var tempNicknameInput by remember { mutableStateOf("") }
    var isIncomingRinging by remember { mutableStateOf(false) }
    var isOutgoingRinging by remember { mutableStateOf(false) }
    var pendingCameraUri by remember { mutableStateOf<Uri?>(null) }
    var isAppForeground by remember { mutableStateOf(true) }

    LaunchedEffect(Unit) {
        val channel = NotificationChannel(
            MSG_CHANNEL_ID,
            "BMS Üzenetek / Messages",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.enableVibration(true)
        notificationManager.createNotificationChannel(channel)
    }

    // Tracks whether the app is visible so incoming messages only notify in the background
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    isAppForeground = true
                    notificationManager.cancel(MSG_NOTIF_ID)
                }
                Lifecycle.Event.ON_STOP -> isAppForeground = false
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    var statusText by remember { mutableStateOf(tr("Készen áll", "Ready")) }
    var discoveredDevices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var connectedSocket by remember { mutableStateOf<BluetoothSocket?>(null) }
    var connectedDeviceName by remember { mutableStateOf<String?>(null) }
    var connectedDeviceAddress by remember { mutableStateOf<String?>(null) }
    var serverThread by remember { mutableStateOf<Thread?>(null) }
    var messages by remember { mutableStateOf<List<BmsMessage>>(emptyList()) }
    var inputText by remember { mutableStateOf("") }
    var transferProgress by remember { mutableStateOf<String?>(null) }
    var messageToDelete by remember { mutableStateOf<BmsMessage?>(null) }
    var deviceHistoryToDelete by remember { mutableStateOf<BluetoothDevice?>(null) }
    var showLicenseDialog by remember { mutableStateOf(false) }
    var isPeerTyping by remember { mutableStateOf(false) }
    var lastTypingSentTime by remember { mutableLongStateOf(0L) }
    var isRecordingVoice by remember { mutableStateOf(false) }
    var voiceRecorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var currentVoiceFile by remember { mutableStateOf<File?>(null) }
    var playingAudioId by remember { mutableStateOf<String?>(null) }
    var activeMediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }
    var isInCall by remember { mutableStateOf(false) }
    var audioTrack by remember { mutableStateOf<AudioTrack?>(null) }
    var audioRecordThread by remember { mutableStateOf<Thread?>(null) }
    val sendLock = remember { Any() }
    val chatRootDir = remember { File(context.filesDir, "bms_chats").apply { mkdirs() } }
    val ackedIds = remember { mutableStateListOf<String>() }

    val requiredPermissions = remember {
        mutableListOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.RECORD_AUDIO
        ).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(android.Manifest.permission.POST_NOTIFICATIONS)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(android.Manifest.permission.BLUETOOTH_SCAN)
                add(android.Manifest.permission.BLUETOOTH_ADVERTISE)
                add(android.Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                add(android.Manifest.permission.BLUETOOTH)
                add(android.Manifest.permission.BLUETOOTH_ADMIN)
            }
        }.toTypedArray()
    }

    // Packet reader: one background thread per connected socket
    LaunchedEffect(connectedSocket, connectedDeviceAddress) {
        val socket = connectedSocket ?: return@LaunchedEffect
        val peerAddress = connectedDeviceAddress ?: "unknown_device"
        Thread {
            try {
                val input = DataInputStream(socket.inputStream)
                if (myNickname.isNotBlank()) {
                    sendNicknamePacket(myNickname)
                }
                while (socket.isConnected) {
                    val packetType = input.readByte().toInt()
                    val length = input.readInt()
                    when (packetType) {
                        1 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            val raw = String(payload, Charsets.UTF_8)
                            val sepIdx = raw.indexOf('|')
                            val msgId = if (sepIdx > 0) raw.substring(0, sepIdx) else UUID.randomUUID().toString()
                            val text = if (sepIdx > 0) raw.substring(sepIdx + 1) else raw
                            sendAckPacket(msgId)
                            runOnMain {
                                isPeerTyping = false
                                appendMessage(BmsMessage(msgId, false, text))
                                sendAckPacket(msgId)
                                showIncomingNotification(connectedDeviceName ?: "BMS", text)
                            }
                        }
                        2 -> {
                            val idLen = input.readInt()
                            val idBytes = ByteArray(idLen)
                            input.readFully(idBytes)
                            val msgId = String(idBytes, Charsets.UTF_8)
                            val imgLen = length - 4 - idLen
                            val payload = ByteArray(imgLen)
                            input.readFully(payload)
                            val dir = getDeviceDir(peerAddress)
                            val imgFile = File(dir, "img_" + System.currentTimeMillis() + ".jpg")
                            imgFile.writeBytes(payload)
                            val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                            sendAckPacket(msgId)
                            if (bitmap != null) {
                                runOnMain {
                                    appendMessage(
                                        BmsMessage(
                                            id = msgId,
                                            isMine = false,
                                            imagePath = imgFile.absolutePath,
                                            bitmap = bitmap
                                        )
                                    )
                                    showIncomingNotification(
                                        connectedDeviceName ?: "BMS",
                                        tr("📷 Képet küldött", "📷 Sent an image")
                                    )
                                }
                            }
                        }
                        3 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            try {
                                audioTrack?.write(payload, 0, payload.size)
                            } catch (e: Exception) {
                            }
                        }
                        4 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            val state = payload.firstOrNull()?.toInt() ?: 0
                            runOnMain {
                                when (state) {
                                    0 -> {
                                        isIncomingRinging = false
                                        isOutgoingRinging = false
                                        BmsExtensions.stopRinging()
                                        stopAudioCall(false)
                                    }
                                    1 -> {
                                        if (!isInCall) {
                                            isIncomingRinging = true
                                            BmsExtensions.startRinging(context)
                                            showIncomingNotification(
                                                peerNickname ?: connectedDeviceName ?: "BMS",
                                                tr("📞 Bejövő hívás...", "📞 Incoming call...")
                                            )
                                        }
                                    }
                                    2 -> {
                                        isOutgoingRinging = false
                                        BmsExtensions.stopRinging()
                                        startAudioCall(false)
                                    }
                                }
                            }
                        }
                        5 -> {
                            val idLen = input.readInt()
                            val idBytes = ByteArray(idLen)
                            input.readFully(idBytes)
                            val msgId = String(idBytes, Charsets.UTF_8)
                            val videoLen = length - 4 - idLen
                            val dir = getDeviceDir(peerAddress)
                            val videoFile = File(dir, "vid_" + System.currentTimeMillis() + ".mp4")
                            FileOutputStream(videoFile).use { stream ->
                                sendAckPacket(msgId)
                                val buffer = ByteArray(8192)
                                var remaining = videoLen
                                while (remaining > 0) {
                                    val read = input.read(buffer, 0, minOf(buffer.size, remaining))
                                    if (read <= 0) {
                                        throw IOException("Video stream interrupted")
                                    }
                                    stream.write(buffer, 0, read)
                                    remaining -= read
                                    val pct = ((videoLen - remaining).toFloat() / videoLen * 100f).toInt()
                                    runOnMain {
                                        transferProgress = tr("Videó fogadása: $pct%", "Receiving video: $pct%")
                                    }
                                }
                            }
                            runOnMain {
                                transferProgress = null
                                appendMessage(
                                    BmsMessage(id = msgId, isMine = false, videoPath = videoFile.absolutePath)
                                )
                                showIncomingNotification(
                                    connectedDeviceName ?: "BMS",
                                    tr("🎥 Videót küldött", "🎥 Sent a video")
                                )
                            }
                        }
                        6 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            val targetId = String(payload, Charsets.UTF_8)
                            runOnMain { removeMessageById(targetId) }
                        }
                        7 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            val typing = (payload.firstOrNull() ?: 0.toByte()) == 1.toByte()
                            runOnMain { isPeerTyping = typing }
                        }
                        8 -> {
                            val idLen = input.readInt()
                            val idBytes = ByteArray(idLen)
                            input.readFully(idBytes)
                            val msgId = String(idBytes, Charsets.UTF_8)
                            val audioLen = length - 4 - idLen
                            val payload = ByteArray(audioLen)
                            input.readFully(payload)
                            val dir = getDeviceDir(peerAddress)
                            val audioFile = File(dir, "voice_" + System.currentTimeMillis() + ".m4a")
                            audioFile.writeBytes(payload)
                            sendAckPacket(msgId)
                            runOnMain {
                                appendMessage(
                                    BmsMessage(
                                        id = msgId,
                                        isMine = false,
                                        audioPath = audioFile.absolutePath,
                                        time = BmsExtensions.currentTime()
                                    )
                                )
                                showIncomingNotification(
                                    connectedDeviceName ?: "BMS",
                                    tr("🎙 Hangüzenetet küldött", "🎙 Sent a voice message")
                                )
                            }
                        }
                        9 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            val ackId = String(payload, Charsets.UTF_8)
                            runOnMain { markMessageDelivered(ackId) }
                        }
                        10 -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                            val nick = String(payload, Charsets.UTF_8)
                            runOnMain { peerNickname = nick.ifBlank { null } }
                        }
                        else -> {
                            val payload = ByteArray(length)
                            input.readFully(payload)
                        }
                    }
                }
            } catch (e: IOException) {
                runOnMain {
                    stopAudioCall(false)
                    BmsBackgroundService.stop(context)
                    transferProgress = null
                    isPeerTyping = false
                    statusText = tr("Kapcsolat megszakadt", "Connection lost")
                    connectedSocket = null
                    connectedDeviceName = null
                    connectedDeviceAddress = null
                }
            }
        }.start()
    }

    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        val socket = connectedSocket
        val address = connectedDeviceAddress
        if (uri != null && socket != null && address != null) {
            Thread {
                try {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    if (bytes != null) {
                        val msgId = UUID.randomUUID().toString()
                        val imgFile = File(getDeviceDir(address), "img_" + System.currentTimeMillis() + ".jpg")
                        imgFile.writeBytes(bytes)
                        val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                        runOnMain {
                            appendMessage(
                                BmsMessage(id = msgId, isMine = true, imagePath = imgFile.absolutePath, bitmap = bitmap)
                            )
                        }
                        val idBytes = msgId.toByteArray(Charsets.UTF_8)
                        synchronized(sendLock) {
                            val out = DataOutputStream(socket.outputStream)
                            out.writeByte(2)
                            out.writeInt(4 + idBytes.size + bytes.size)
                            out.writeInt(idBytes.size)
                            out.write(idBytes)
                            out.write(bytes)
                            out.flush()
                        }
                    }
                } catch (e: IOException) {
                    runOnMain { statusText = tr("Képküldési hiba", "Failed to send image") }
                }
            }.start()
        }
    }

    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        val socket = connectedSocket
        val address = connectedDeviceAddress
        if (uri != null && socket != null && address != null) {
            Thread {
                try {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    if (bytes != null && bytes.size > MAX_VIDEO_BYTES) {
                        runOnMain { statusText = tr("A videó túl nagy (max 20 MB)", "Video too large (max 20 MB)") }
                    } else if (bytes != null) {
                        val msgId = UUID.randomUUID().toString()
                        val videoFile = File(getDeviceDir(address), "vid_" + System.currentTimeMillis() + ".mp4")
                        videoFile.writeBytes(bytes)
                        val idBytes = msgId.toByteArray(Charsets.UTF_8)
                        synchronized(sendLock) {
                            val out = DataOutputStream(socket.outputStream)
                            out.writeByte(5)
                            out.writeInt(4 + idBytes.size + bytes.size)
                            out.writeInt(idBytes.size)
                            out.write(idBytes)
                            var sent = 0
                            while (sent < bytes.size) {
                                val chunk = minOf(8192, bytes.size - sent)
                                out.write(bytes, sent, chunk)
                                sent += chunk
                                val pct = (sent.toFloat() / bytes.size * 100f).toInt()
                                runOnMain {
                                    transferProgress = tr("Videó küldése: $pct%", "Sending video: $pct%")
                                }
                            }
                            out.flush()
                        }
                        runOnMain {
                            transferProgress = null
                            appendMessage(BmsMessage(id = msgId, isMine = true, videoPath = videoFile.absolutePath))
                        }
                    }
                } catch (e: IOException) {
                    runOnMain {
                        transferProgress = null
                        statusText = tr("Videóküldési hiba", "Failed to send video")
                    }
                }
            }.start()
        }
    }

    rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
        val uri = pendingCameraUri
        val socket = connectedSocket
        val address = connectedDeviceAddress
        if (success && uri != null && socket != null && address != null) {
            Thread {
                try {
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    if (bytes != null) {
                        val msgId = UUID.randomUUID().toString()
                        val imgFile = File(getDeviceDir(address), "img_" + System.currentTimeMillis() + ".jpg")
                        imgFile.writeBytes(bytes)
                        val bitmap = BitmapFactory.decodeFile(imgFile.absolutePath)
                        runOnMain {
                            appendMessage(
                                BmsMessage(id = msgId, isMine = true, imagePath = imgFile.absolutePath, bitmap = bitmap)
                            )
                        }
                        val idBytes = msgId.toByteArray(Charsets.UTF_8)
                        synchronized(sendLock) {
                            val out = DataOutputStream(socket.outputStream)
                            out.writeByte(2)
                            out.writeInt(4 + idBytes.size + bytes.size)
                            out.writeInt(idBytes.size)
                            out.write(idBytes)
                            out.write(bytes)
                            out.flush()
                        }
                    }
                } catch (e: IOException) {
                    runOnMain { statusText = tr("Képküldési hiba", "Failed to send image") }
                }
            }.start()
        }
    }

    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                if (intent.action == BluetoothDevice.ACTION_FOUND) {
                    val device: BluetoothDevice? = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    if (device != null && discoveredDevices.none { it.address == device.address }) {
                        discoveredDevices = discoveredDevices + device
                    }
                }
            }
        }
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter(BluetoothDevice.ACTION_FOUND),
            ContextCompat.RECEIVER_EXPORTED
        )
        onDispose {
            try {
                context.unregisterReceiver(receiver)
            } catch (e: Exception) {
            }
            stopAudioCall(false)
            activeMediaPlayer?.release()
            activeMediaPlayer = null
            try {
                voiceRecorder?.release()
            } catch (e: Exception) {
            }
            voiceRecorder = null
            serverThread?.interrupt()
            serverThread = null
            try {
                connectedSocket?.close()
            } catch (e: IOException) {
            }
        }
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results: Map<String, Boolean> ->
        if (results.values.all { it }) {
            discoveredDevices = bluetoothAdapter?.bondedDevices?.toList() ?: emptyList()
            if (serverThread == null && bluetoothAdapter != null) {
                val thread = Thread {
                    try {
                        val serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, BMS_UUID)
                        val socket = serverSocket.accept()
                        serverSocket.close()
                        val device = socket.remoteDevice
                        runOnMain {
                            connectedSocket = socket
                            connectedDeviceName = device.name ?: device.address
                            connectedDeviceAddress = device.address
                            peerNickname = prefs.getString("alias_" + device.address, null)
                            isPeerTyping = false
                            statusText = tr("Csatlakozva", "Connected")
                        }
                    } catch (e: IOException) {
                    }
                    runOnMain { serverThread = null }
                }
                serverThread = thread
                thread.start()
            }
            statusText = tr("Készen áll", "Ready")
        } else {
            statusText = tr("Hiányzó engedélyek", "Missing permissions")
        }
    }

    val discoverableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    if (showNicknameDialog && connectedDeviceAddress != null) {
        AlertDialog(
            onDismissRequest = { showNicknameDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val address = connectedDeviceAddress
                    if (address != null) {
                        val newName = tempNicknameInput.trim()
                        prefs.edit().putString("alias_$address", newName).apply()
                        peerNickname = newName.ifBlank { null }
                        discoveredDevices = discoveredDevices.toList()
                    }
                    showNicknameDialog = false
                }) { Text(tr("Mentés", "Save")) }
            },
            dismissButton = {
                TextButton(onClick = { showNicknameDialog = false }) { Text(tr("Mégse", "Cancel")) }
            },
            title = { Text(tr("Becenév", "Nickname")) },
            text = {
                OutlinedTextField(
                    value = tempNicknameInput,
                    onValueChange = { tempNicknameInput = it },
                    label = { Text(tr("Név", "Name")) },
                    singleLine = true
                )
            }
        )
    }

    if (showLicenseDialog) {
        val licenseHeader = tr(
            "BMS v1.3 - Bluetooth Messaging Service\n2026 © BMS Fejlesztő. Minden jog fenntartva.\n\nINGYENES ZÁRT FORRÁSKÓDÚ LICENC (FREEWARE EULA):",
            "BMS v1.3 - Bluetooth Messaging Service\n2026 © BMS Developer. All rights reserved.\n\nFREEWARE PROPRIETARY LICENSE (EULA):"
        )
        val licenseBody = tr(
            "1. INGYENES HASZNÁLAT: A szoftver ingyenesen letölthető, telepíthető és használható.\n2. ZÁRT FORRÁSKÓD: A BMS zárt forráskódú szoftver. Tilos a visszafejtése (reverse engineering, decompile), módosítása vagy forráskódjának kinyerése.\n3. TERJESZTÉS: Az eredeti, módosítatlan telepítőfájl (APK) ingyenesen megosztható másokkal, de pénzért történő értékesítése tilos.\n4. FELELŐSSÉG KIZÁRÁSA: A szoftver \"ahogy van\" (\"AS-IS\") állapotban kerül átadásra, mindenféle garancia nélkül.",
            "1. FREE USE: This software may be downloaded, installed, and used free of charge.\n2. PROPRIETARY CODE: BMS is closed-source software. Reverse engineering, decompiling, modifying, or extracting the source code is strictly prohibited.\n3. DISTRIBUTION: The original, unmodified installer (APK) may be shared freely, but selling it for money is prohibited.\n4. DISCLAIMER: This software is provided \"AS-IS\" without any warranties of any kind."
        )
        AlertDialog(
            onDismissRequest = { showLicenseDialog = false },
            confirmButton = {
                TextButton(onClick = { showLicenseDialog = false }) { Text(tr("Bezárás", "Close")) }
            },
            title = { Text(tr("Licenc", "License")) },
            text = {
                Column {
                    Text(licenseHeader, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    Text(licenseBody, style = MaterialTheme.typography.bodySmall)
                }
            }
        )
    }

    messageToDelete?.let { message ->
        AlertDialog(
            onDismissRequest = { messageToDelete = null },
            confirmButton = {
                TextButton(onClick = { messageToDelete = null }) { Text(tr("Mégse", "Cancel")) }
            },
            title = { Text(tr("Üzenet törlése", "Delete message")) },
            text = {
                Column {
                    TextButton(onClick = {
                        removeMessageById(message.id)
                        messageToDelete = null
                    }) { Text(tr("Törlés nálam", "Delete for me")) }
                    if (message.isMine) {
                        TextButton(onClick = {
                            val socket = connectedSocket
                            if (socket == null) {
                                statusText = tr("Nincs kapcsolat", "Not connected")
                            } else {
                                val idBytes = message.id.toByteArray(Charsets.UTF_8)
                                Thread {
                                    try {
                                        synchronized(sendLock) {
                                            val out = DataOutputStream(socket.outputStream)
                                            out.writeByte(6)
                                            out.writeInt(idBytes.size)
                                            out.write(idBytes)
                                            out.flush()
                                        }
                                    } catch (e: IOException) {
                                    }
                                }.start()
                                removeMessageById(message.id)
                            }
                            messageToDelete = null
                        }) { Text(tr("Törlés mindenkinél", "Delete for everyone")) }
                    }
                }
            }
        )
    }

    deviceHistoryToDelete?.let { device ->
        AlertDialog(
            onDismissRequest = { deviceHistoryToDelete = null },
            confirmButton = {
                TextButton(onClick = {
                    getDeviceDir(device.address).deleteRecursively()
                    discoveredDevices = discoveredDevices.toList()
                    deviceHistoryToDelete = null
                }) { Text(tr("Törlés", "Delete")) }
            },
            dismissButton = {
                TextButton(onClick = { deviceHistoryToDelete = null }) { Text(tr("Mégse", "Cancel")) }
            },
            title = { Text(tr("Előzmény törlése", "Delete history")) },
            text = {
                Text(
                    tr(
                        "Törlöd a(z) ${device.name ?: device.address} eszközzel folytatott beszélgetést?",
                        "Delete the chat history with ${device.name ?: device.address}?"
                    )
                )
            }
        )
    }

    Column(modifier = modifier.fillMaxSize().imePadding().padding(16.dp)) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text("BMS - Bluetooth Messaging Service", style = MaterialTheme.typography.titleLarge)
            Text(
                tr("Állapot", "Status") + ": " + statusText,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(
                    onClick = {
                        tempNicknameInput = myNickname
                        showNicknameDialog = true
                    },
                    contentPadding = PaddingValues(10.dp, 4.dp)
                ) {
                    Text(if (myNickname.isBlank()) tr("Becenév", "Nickname") else myNickname)
                }
                OutlinedButton(onClick = onToggleTheme, contentPadding = PaddingValues(10.dp, 4.dp)) {
                    Text(if (isDarkTheme) "☀" else "🌙")
                }
                OutlinedButton(onClick = { showLicenseDialog = true }, contentPadding = PaddingValues(10.dp, 4.dp)) {
                    Text("i")
                }
                OutlinedButton(
                    onClick = {
                        isHu = !isHu
                        prefs.edit().putString("lang", if (isHu) "hu" else "en").apply()
                        if (connectedDeviceName == null) {
                            statusText = tr("Készen áll", "Ready")
                        }
                    },
                    contentPadding = PaddingValues(10.dp, 4.dp)
                ) {
                    Text(tr("English", "Magyar"))
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        if (connectedDeviceName == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    val missing = requiredPermissions.any {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing) {
                        permissionLauncher.launch(requiredPermissions)
                    } else if (bluetoothAdapter == null) {
                        statusText = tr("Nincs Bluetooth", "No Bluetooth")
                    } else {
                        discoveredDevices = bluetoothAdapter.bondedDevices?.toList() ?: emptyList()
                        bluetoothAdapter.startDiscovery()
                        statusText = tr("Keresés...", "Scanning...")
                    }
                }) {
                    Text(tr("Keresés", "Scan"))
                }
                OutlinedButton(onClick = {
                    val missing = requiredPermissions.any {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missing) {
                        permissionLauncher.launch(requiredPermissions)
                    } else {
                        discoverableLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE))
                    }
                }) {
                    Text(tr("Láthatóság", "Discoverable"))
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(
                tr(
                    "Válassz eszközt (hosszan nyomva: előzmény törlése):",
                    "Select a device (long press to delete history):"
                ),
                style = MaterialTheme.typography.titleSmall
            )
            HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(discoveredDevices) { device ->
                    val displayName = prefs.getString("alias_" + device.address, null)
                        ?: device.name ?: device.address
                    Text(
                        text = displayName,
                        modifier = Modifier
                            .fillMaxWidth()
                            .pointerInput(device.address) {
                                detectTapGestures(
                                    onTap = {
                                        statusText = tr("Csatlakozás...", "Connecting...")
                                        Thread {
                                            try {
                                                bluetoothAdapter?.cancelDiscovery()
                                                val socket = device.createRfcommSocketToServiceRecord(BMS_UUID)
                                                socket.connect()
                                                runOnMain {
                                                    connectedSocket = socket
                                                    connectedDeviceName = device.name ?: device.address
                                                    connectedDeviceAddress = device.address
                                                    peerNickname = prefs.getString("alias_" + device.address, null)
                                                    isPeerTyping = false
                                                    statusText = tr("Csatlakozva", "Connected")
                                                }
                                            } catch (e: IOException) {
                                                runOnMain {
                                                    statusText = tr("Csatlakozási hiba", "Connection failed")
                                                }
                                            }
                                        }.start()
                                    },
                                    onLongPress = { deviceHistoryToDelete = device }
                                )
                            }
                            .padding(vertical = 10.dp)
                    )
                }
            }
        } else {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            peerNickname ?: connectedDeviceName ?: "",
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f)
                        )
                        TextButton(onClick = {
                            tempNicknameInput = peerNickname ?: ""
                            showNicknameDialog = true
                        }) { Text(tr("Átnevezés", "Rename")) }
                    }
                    if (isPeerTyping) {
                        Text(tr("Gépel...", "Typing..."), style = MaterialTheme.typography.bodySmall)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        when {
                            isIncomingRinging -> {
                                Button(onClick = {
                                    isIncomingRinging = false
                                    BmsExtensions.stopRinging()
                                    startAudioCall(true)
                                }) { Text(tr("Fogadás", "Accept")) }
                                OutlinedButton(onClick = {
                                    isIncomingRinging = false
                                    BmsExtensions.stopRinging()
                                    stopAudioCall(true)
                                }) { Text(tr("Elutasítás", "Decline")) }
                            }
                            isInCall || isOutgoingRinging -> {
                                Button(onClick = {
                                    isOutgoingRinging = false
                                    BmsExtensions.stopRinging()
                                    stopAudioCall(true)
                                }) { Text(tr("Bontás", "Hang up")) }
                            }
                            else -> {
                                Button(onClick = {
                                    val socket = connectedSocket
                                    if (socket != null) {
                                        isOutgoingRinging = true
                                        statusText = tr("Hívás...", "Calling...")
                                        Thread {
                                            try {
                                                synchronized(sendLock) {
                                                    val out = DataOutputStream(socket.outputStream)
                                                    out.writeByte(4)
                                                    out.writeInt(1)
                                                    out.writeByte(1)
                                                    out.flush()
                                                }
                                            } catch (e: IOException) {
                                                runOnMain { isOutgoingRinging = false }
                                            }
                                        }.start()
                                    }
                                }) { Text(tr("📞 Hívás", "📞 Call")) }
                            }
                        }
                        OutlinedButton(onClick = {
                            try {
                                connectedSocket?.close()
                            } catch (e: IOException) {
                            }
                        }) { Text(tr("Bontás", "Disconnect")) }
                    }
                }
            }

            if (isInCall) {
                Spacer(Modifier.height(6.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    Text(tr("🔊 Hívás folyamatban", "🔊 Call in progress"), modifier = Modifier.padding(8.dp))
                }
            }

            transferProgress?.let { progress ->
                Spacer(Modifier.height(6.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.tertiaryContainer
                ) {
                    Text(progress, modifier = Modifier.padding(8.dp))
                }
            }

            Spacer(Modifier.height(8.dp))
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(messages) { message ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = if (message.isMine) Arrangement.End else Arrangement.Start
                    ) {
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = if (message.isMine) MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surfaceVariant,
                            modifier = Modifier.pointerInput(message.id) {
                                detectTapGestures(onLongPress = { messageToDelete = message })
                            }
                        ) {
                            Column(modifier = Modifier.padding(10.dp)) {
                                message.text?.let { Text(it) }
                                message.bitmap?.let {
                                    Image(it.asImageBitmap(), contentDescription = null)
                                }
                                if (message.videoPath != null) {
                                    Text(tr("🎥 Videó", "🎥 Video"))
                                }
                                message.audioPath?.let { path ->
                                    TextButton(onClick = {
                                        activeMediaPlayer?.release()
                                        activeMediaPlayer = null
                                        if (playingAudioId == message.id) {
                                            playingAudioId = null
                                        } else {
                                            try {
                                                val player = MediaPlayer()
                                                player.setDataSource(path)
                                                player.setOnCompletionListener {
                                                    mainExecutor.execute { playingAudioId = null }
                                                }
                                                player.prepare()
                                                player.start()
                                                activeMediaPlayer = player
                                                playingAudioId = message.id
                                            } catch (e: IOException) {
                                                statusText = tr("Lejátszási hiba", "Playback error")
                                            }
                                        }
                                    }) {
                                        Text(if (playingAudioId == message.id) "⏹" else "▶")
                                    }
                                }
                                if (message.isMine) {
                                    Text(
                                        if (message.isDelivered) "✓✓" else "✓",
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(
                    onClick = {
                        photoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(6.dp, 6.dp)
                ) {
                    Text(tr("📷 Kép", "📷 Image"))
                }
                OutlinedButton(
                    onClick = {
                        videoPickerLauncher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly)
                        )
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(6.dp, 6.dp)
                ) {
                    Text(tr("🎥 Videó", "🎥 Video"))
                }
                if (isRecordingVoice) {
                    Button(
                        onClick = {
                            try {
                                voiceRecorder?.stop()
                            } catch (e: Exception) {
                            }
                            voiceRecorder?.release()
                            voiceRecorder = null
                            isRecordingVoice = false
                            val file = currentVoiceFile
                            currentVoiceFile = null
                            val socket = connectedSocket
                            if (file != null && socket != null) {
                                val msgId = UUID.randomUUID().toString()
                                appendMessage(
                                    BmsMessage(
                                        id = msgId,
                                        isMine = true,
                                        audioPath = file.absolutePath,
                                        time = BmsExtensions.currentTime()
                                    )
                                )
                                Thread {
                                    try {
                                        val bytes = file.readBytes()
                                        val idBytes = msgId.toByteArray(Charsets.UTF_8)
                                        synchronized(sendLock) {
                                            val out = DataOutputStream(socket.outputStream)
                                            out.writeByte(8)
                                            out.writeInt(4 + idBytes.size + bytes.size)
                                            out.writeInt(idBytes.size)
                                            out.write(idBytes)
                                            out.write(bytes)
                                            out.flush()
                                        }
                                    } catch (e: IOException) {
                                        runOnMain {
                                            statusText = tr("Hangüzenet küldési hiba", "Failed to send voice message")
                                        }
                                    }
                                }.start()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        contentPadding = PaddingValues(6.dp, 6.dp)
                    ) {
                        Text(tr("⏹ Küldés", "⏹ Send"))
                    }
                } else {
                    OutlinedButton(
                        onClick = {
                            val address = connectedDeviceAddress
                            if (address != null) {
                                try {
                                    val file = File(getDeviceDir(address), "voice_" + System.currentTimeMillis() + ".m4a")
                                    val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                        MediaRecorder(context)
                                    } else {
                                        @Suppress("DEPRECATION")
                                        MediaRecorder()
                                    }
                                    recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
                                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                                    recorder.setOutputFile(file.absolutePath)
                                    recorder.prepare()
                                    recorder.start()
                                    voiceRecorder = recorder
                                    currentVoiceFile = file
                                    isRecordingVoice = true
                                } catch (e: Exception) {
                                    statusText = tr("Felvételi hiba", "Recording error")
                                }
                            }
                        },
                        modifier = Modifier.weight(1f),
                        contentPadding = PaddingValues(6.dp, 6.dp)
                    ) {
                        Text(tr("🎙 Hang", "🎙 Voice"))
                    }
                }
            }

            Spacer(Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { newText ->
                        val wasEmpty = inputText.isEmpty()
                        inputText = newText
                        val socket = connectedSocket
                        // Typing state is only sent when the field switches between empty and non-empty
                        if (socket != null && wasEmpty != newText.isEmpty()) {
                            lastTypingSentTime = System.currentTimeMillis()
                            val typing = newText.isNotEmpty()
                            Thread {
                                try {
                                    synchronized(sendLock) {
                                        val out = DataOutputStream(socket.outputStream)
                                        out.writeByte(7)
                                        out.writeInt(1)
                                        out.writeByte(if (typing) 1 else 0)
                                        out.flush()
                                    }
                                } catch (e: IOException) {
                                }
                            }.start()
                        }
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(tr("Üzenet...", "Message...")) },
                    singleLine = true
                )
                Button(
                    onClick = {
                        val text = inputText.trim()
                        val socket = connectedSocket
                        if (text.isNotEmpty()) {
                            if (socket == null) {
                                statusText = tr("Nincs kapcsolat", "Not connected")
                            } else {
                                val msgId = UUID.randomUUID().toString()
                                inputText = ""
                                appendMessage(BmsMessage(msgId, true, text))
                                Thread {
                                    try {
                                        val bytes = "$msgId|$text".toByteArray(Charsets.UTF_8)
                                        synchronized(sendLock) {
                                            val out = DataOutputStream(socket.outputStream)
                                            out.writeByte(1)
                                            out.writeInt(bytes.size)
                                            out.write(bytes)
                                            out.flush()
                                        }
                                    } catch (e: IOException) {
                                        runOnMain { statusText = tr("Küldési hiba", "Send failed") }
                                    }
                                }.start()
                            }
                        }
                    },
                    contentPadding = PaddingValues(14.dp, 14.dp)
                ) {
                    Text(tr("Küldés", "Send"))
                }
            }
        }
    }
}
