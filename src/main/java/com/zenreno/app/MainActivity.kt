/*
 * Shows a Compose screen in a light or dark Material color scheme chosen from a boolean kept in
 * private shared preferences. The flag is read into Compose state and passed down with a toggle
 * callback. Each toggle flips the state first and then saves the new value, so the choice survives
 * restarts.
 */
package com.zenreno.app

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // ── app-wide persisted theme preference ─────────────────────────────────────
            val ctx = LocalContext.current
            // remember keeps one preferences handle across recompositions instead of fetching it
            // again each time.
            val prefs = remember { ctx.getSharedPreferences("bms_prefs", MODE_PRIVATE) }
            // Defaults to light when nothing is stored. The read happens only on first
            // composition, so later changes reach the UI only through this state.
            var isDarkTheme by remember { mutableStateOf(prefs.getBoolean("dark_theme", false)) }
            // Flipping isDarkTheme recomposes this block and rebuilds the scheme.
            val cs = if (isDarkTheme) darkColorScheme(
                primary=Color(0xFF60A5FA), onPrimary=Color(0xFF002B5B),
                primaryContainer=Color(0xFF0A4D9E), onPrimaryContainer=Color(0xFFD6E4FF))
            else lightColorScheme(
                primary=Color(0xFF0077FF), onPrimary=Color.White,
                primaryContainer=Color(0xFFD8E6FF), onPrimaryContainer=Color(0xFF001C3B))
            MaterialTheme(colorScheme = cs) {
                // Scaffold's inner padding is passed on so content drawn edge-to-edge stays clear
                // of the system bars.
                Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
                    NativeBmsScreen(
                        modifier  = Modifier.padding(padding),
                        isDarkTheme = isDarkTheme,
                        onToggleTheme = { isDarkTheme = !isDarkTheme; prefs.edit().putBoolean("dark_theme",isDarkTheme).apply() }
                    )
                }
            }
        }
    }
}

private const val MAX_VIDEO_BYTES = 20L * 1024 * 1024
private const val MSG_CHANNEL_ID = "bms_incoming_messages"
private const val MSG_NOTIF_ID = 2002
private const val SERVICE_NAME = "BMS_Service"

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

    val isHuState = remember { mutableStateOf(prefs.getString("lang", "hu") == "hu") }
    fun tr(hu: String, en: String): String = localize(isHuState, hu, en)
    val myNicknameState = remember { mutableStateOf(prefs.getString("nickname", "") ?: "") }
    val myNickname by myNicknameState
    var showMyNicknameDialog by remember { mutableStateOf(false) }
    val peerNicknameState = remember { mutableStateOf<String?>(null) }
    var peerNickname by peerNicknameState
    val showNicknameDialogState = remember { mutableStateOf(false) }
    var showNicknameDialog by showNicknameDialogState
    val tempNicknameInputState = remember { mutableStateOf("") }
    var tempNicknameInput by tempNicknameInputState
    val isIncomingRingingState = remember { mutableStateOf(false) }
    var isIncomingRinging by isIncomingRingingState
    val isOutgoingRingingState = remember { mutableStateOf(false) }
    var isOutgoingRinging by isOutgoingRingingState
    val pendingCameraUriState = remember { mutableStateOf<Uri?>(null) }
    var pendingCameraUri by pendingCameraUriState
    val isAppForegroundState = remember { mutableStateOf(true) }
    var isAppForeground by isAppForegroundState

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

    val statusTextState = remember { mutableStateOf(tr("Készen áll", "Ready")) }
    var statusText by statusTextState
    val discoveredDevicesState = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var discoveredDevices by discoveredDevicesState
    val connectedSocketState = remember { mutableStateOf<BluetoothSocket?>(null) }
    var connectedSocket by connectedSocketState
    val connectedDeviceNameState = remember { mutableStateOf<String?>(null) }
    var connectedDeviceName by connectedDeviceNameState
    val connectedDeviceAddressState = remember { mutableStateOf<String?>(null) }
    var connectedDeviceAddress by connectedDeviceAddressState
    val serverThreadState = remember { mutableStateOf<Thread?>(null) }
    val messagesState = remember { mutableStateOf<List<BmsMessage>>(emptyList()) }
    val inputTextState = remember { mutableStateOf("") }
    val inputText by inputTextState
    val transferProgressState = remember { mutableStateOf<String?>(null) }
    var transferProgress by transferProgressState
    val messageToDeleteState = remember { mutableStateOf<BmsMessage?>(null) }
    var messageToDelete by messageToDeleteState
    val deviceHistoryToDeleteState = remember { mutableStateOf<BluetoothDevice?>(null) }
    var deviceHistoryToDelete by deviceHistoryToDeleteState
    val showLicenseDialogState = remember { mutableStateOf(false) }
    var showLicenseDialog by showLicenseDialogState
    val isPeerTypingState = remember { mutableStateOf(false) }
    var isPeerTyping by isPeerTypingState
    val lastTypingSentTime = remember { mutableLongStateOf(0L) }
    val isRecordingVoiceState = remember { mutableStateOf(false) }
    val isRecordingVoice by isRecordingVoiceState
    val voiceRecorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    val currentVoiceFileState = remember { mutableStateOf<File?>(null) }
    val playingAudioIdState = remember { mutableStateOf<String?>(null) }
    val activeMediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val isInCallState = remember { mutableStateOf(false) }
    val isInCall by isInCallState
    val audioTrackState = remember { mutableStateOf<AudioTrack?>(null) }
    val audioTrack by audioTrackState
    val audioRecordThreadState = remember { mutableStateOf<Thread?>(null) }
    val sendLock = remember { Any() }
    val chatRootDir = remember { File(context.filesDir, "bms_chats").apply { mkdirs() } }
    val ackedIds = remember { mutableStateListOf<String>() }

    // The screen's own helpers: the top-level pieces of the same names, bound to its state holders.
    fun runOnMain(action: () -> Unit): Unit = runOnMain(mainExecutor, action)
    fun appendMessage(msg: BmsMessage): Unit = appendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, msg)
    fun removeMessageById(id: String): Unit = removeMessageById(messagesState, connectedDeviceAddressState, chatRootDir, id)
    fun markMessageDelivered(id: String): Unit = markMessageDelivered(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, id)
    fun sendAckPacket(id: String): Unit = sendAckPacket(connectedSocketState, sendLock, id)
    fun sendNicknamePacket(nick: String): Unit = sendNicknamePacket(connectedSocketState, sendLock, nick)
    fun showIncomingNotification(title: String, text: String): Unit =
        showIncomingNotification(context, notificationManager, isAppForegroundState, title, text)
    fun getDeviceDir(address: String): File = getDeviceDir(chatRootDir, address)
    fun startAudioCall(sendBegin: Boolean): Unit = startAudioCall(context, connectedSocketState, isInCallState, isHuState,
        statusTextState, audioTrackState, sendLock, audioRecordThreadState, mainExecutor, sendBegin)
    fun stopAudioCall(sendNotify: Boolean): Unit =
        stopAudioCall(isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, sendNotify)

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
                                        timestamp = BmsExtensions.currentTime()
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
                    isIncomingRinging = false; isOutgoingRinging = false; BmsExtensions.stopRinging()
                    BmsBackgroundService.stop(context)
                    transferProgress = null
                    isPeerTyping = false
                    if (connectedSocket == socket)
                        statusText = tr("Kapcsolat megszakadt", "Connection lost")
                    connectedSocket = null
                    connectedDeviceName = null
                    connectedDeviceAddress = null
                }
            }
        }.start()
    }

    val photoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        onPhotoPicked(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, ackedIds, messagesState, mainExecutor, isHuState, statusTextState, uri)
    }

    val videoPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        onVideoPicked(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, isHuState, statusTextState, mainExecutor, transferProgressState, ackedIds, messagesState, uri)
    }

    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
        onCameraResult(pendingCameraUriState, connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, ackedIds, messagesState, mainExecutor, isHuState, statusTextState, success)
    }

    DisposableEffect(context) {
        registerDeviceFoundReceiver(context, discoveredDevicesState, isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, activeMediaPlayerState, voiceRecorderState, serverThreadState)
    }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results: Map<String, Boolean> ->
        onPermissionsResult(bluetoothAdapter, isHuState, statusTextState, serverThreadState, context, mainExecutor, chatRootDir, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, sendLock, isPeerTypingState, notificationManager, isAppForegroundState, discoveredDevicesState, results)
    }

    val discoverableLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    if (showNicknameDialog && connectedDeviceAddress != null) {
        AlertDialog(
            onDismissRequest = { dismissNicknameDialog(showNicknameDialogState) },
            confirmButton = {
                nicknameSaveButton(prefs, connectedDeviceAddressState, tempNicknameInputState, peerNicknameState, discoveredDevicesState, showNicknameDialogState, isHuState)
            },
            dismissButton = { nicknameCancelButton(showNicknameDialogState, isHuState) },
            title = { contactNicknameTitle(isHuState) },
            text = { nicknameTextField(tempNicknameInputState, isHuState) }
        )
    }

    // The own nickname: shown on the header button and sent to the peer on connecting
    if (showMyNicknameDialog) {
        AlertDialog(
            onDismissRequest = { showMyNicknameDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    val newName = tempNicknameInput.trim()
                    setMyNickname(myNicknameState, newName)
                    prefs.edit().putString("nickname", newName).apply()
                    showMyNicknameDialog = false
                }) { Text(tr("Mentés", "Save")) }
            },
            dismissButton = {
                TextButton(onClick = { showMyNicknameDialog = false }) { Text(tr("Mégse", "Cancel")) }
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
                licenseDismissButton(showLicenseDialogState, isHuState)
            },
            title = { aboutLicenseTitle(isHuState) },
            text = {
                licenseContent(licenseHeader, licenseBody)
            }
        )
    }

    messageToDelete?.let { message ->
        AlertDialog(
            onDismissRequest = { messageToDelete = null },
            confirmButton = {
                deleteMessageButton(messageToDeleteState, isHuState)
            },
            title = { messageOptionsTitle(isHuState) },
            text = {
                messageOptionsContent(message, context, chatRootDir, sendLock, isHuState, statusTextState, messageToDeleteState, messagesState, connectedDeviceAddressState, connectedSocketState)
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
                        showMyNicknameDialog = true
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
                    onClick = { languageToggleOnClick(prefs, isHuState, connectedDeviceNameState, statusTextState) },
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
                    scanOnClick(permissionLauncher, requiredPermissions, context, bluetoothAdapter, isHuState, statusTextState, serverThreadState, mainExecutor, chatRootDir, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, sendLock, isPeerTypingState, notificationManager, isAppForegroundState, discoveredDevicesState)
                }) {
                    scanAndListenText(isHuState, this)
                }
                OutlinedButton(onClick = {
                    discoverableOnClick(discoverableLauncher, permissionLauncher, requiredPermissions, context)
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
                deviceListContent(discoveredDevicesState, bluetoothAdapter, chatRootDir, mainExecutor, sendLock, context, notificationManager, isHuState, prefs, deviceHistoryToDeleteState, statusTextState, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, isPeerTypingState, isAppForegroundState, this)
            }
        } else {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp)) {
                    NativeBmsCardContent(peerNicknameState, tempNicknameInputState, showNicknameDialogState, connectedDeviceNameState, isPeerTypingState, isHuState, sendLock, context, isInCallState, isOutgoingRingingState, audioRecordThreadState, audioTrackState, connectedSocketState, isIncomingRingingState, mainExecutor, statusTextState, connectedDeviceAddressState, messagesState)
                    TextButton(onClick = {
                        tempNicknameInput = peerNickname ?: ""
                        showNicknameDialog = true
                    }) { Text(tr("Átnevezés", "Rename")) }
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
                NativeBmsScreenMessageList(this, messagesState, messageToDeleteState, context, mainExecutor, isHuState, statusTextState, playingAudioIdState, activeMediaPlayerState)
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
                        val address = connectedDeviceAddress
                        if (address != null) {
                            val file = File(getDeviceDir(address), "cam_" + System.currentTimeMillis() + ".jpg")
                            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
                            pendingCameraUri = uri
                            cameraLauncher.launch(uri)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(6.dp, 6.dp)
                ) {
                    Text(tr("📸 Kamera", "📸 Camera"))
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
                            NativeBmsScreenSendVoiceAction(connectedSocketState, currentVoiceFileState, isRecordingVoiceState, voiceRecorderState, ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, sendLock, isHuState, statusTextState, mainExecutor)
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
                            NativeBmsScreenStartVoiceAction(context, connectedDeviceAddressState, isHuState, statusTextState, chatRootDir, voiceRecorderState, currentVoiceFileState, isRecordingVoiceState)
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
                        NativeBmsScreenInputChanged(inputTextState, lastTypingSentTime, connectedSocketState, sendLock, newText)
                    },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(tr("Üzenet...", "Message...")) },
                    singleLine = true
                )
                Button(
                    onClick = {
                        NativeBmsScreenSendTextAction(inputTextState, connectedSocketState, sendLock, ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, isHuState, statusTextState, mainExecutor)
                    },
                    contentPadding = PaddingValues(14.dp, 14.dp)
                ) {
                    Text(tr("Küldés", "Send"))
                }
            }
        }
    }
}

/*
 * Keeps one chat per Bluetooth device in step across three places: the Compose state list of
 * messages, a messages.json file in that device's folder, and the open socket. Each local edit
 * (append, delete, mark delivered) replaces messages.value with a new list and then writes that
 * whole list through saveChatHistory. Outgoing control packets share one frame
 * shape: a type byte, a 4-byte big-endian length, then the payload. They are written on a fresh
 * thread under sendLock, so frames from different threads never interleave on the stream.
 * Voice-message playback and call teardown keep their players and threads in shared MutableState
 * holders.
 */

// Reads the saved messages of one device; entries with no text and no existing media file are skipped.
private fun loadChatHistory(chatRootDir: File, address: String): List<BmsMessage> {
    val list = mutableListOf<BmsMessage>()
    try {
        val dir = getDeviceDir(chatRootDir, address)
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
            val msgText = if (obj.has("text")) obj.getString("text") else null
            val imagePath = if (obj.has("imagePath")) obj.getString("imagePath") else null
            val videoPath = if (obj.has("videoPath")) obj.getString("videoPath") else null
            val audioPath = if (obj.has("audioPath")) obj.getString("audioPath") else null
            val bmp = if (imagePath != null && File(imagePath).exists()) {
                BitmapFactory.decodeFile(imagePath)
            } else null
            // An image whose file exists but fails to decode leaves bmp null, so the entry is kept
            // only if it has text or another existing media file.
            if (msgText != null || bmp != null || (videoPath != null && File(videoPath).exists()) || (audioPath != null && File(audioPath).exists())) {
                list.add(BmsMessage(id, isMine, msgText, imagePath, bmp, videoPath, audioPath, timestamp, delivered))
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
    saveChatHistory(chatRootDir, connectedDeviceAddress.value, updated)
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
    saveChatHistory(chatRootDir, connectedDeviceAddress.value, updated)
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
    saveChatHistory(chatRootDir, connectedDeviceAddress.value, updated)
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
        val dir = getDeviceDir(chatRootDir, address)
        // Removes the whole device folder, including messages.json and every stored media file in
        // it.
        dir.deleteRecursively()
    } catch (e: Exception) {}
}

// ===== VIDEÓ / HANGÜZENET LEJÁTSZÁS =====

fun openVideoExternally(context: Context, isHu: MutableState<Boolean>, statusText: MutableState<String>, videoPath: String) {
    try {
        val file = File(videoPath)
        if (!file.exists()) { statusText.value = localize(isHu, "A videófájl nem található", "Video file not found"); return }
        // The authority must match the FileProvider declared for the app. A file outside its
        // configured paths throws, and the catch below shows that error in statusText.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/*")
            // Without this grant, the chosen player app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, localize(isHu, "Videó lejátszása", "Play video")))
    } catch (e: Exception) { statusText.value = localize(isHu, "Nem sikerült megnyitni: ${e.message}", "Failed to open: ${e.message}") }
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
        mp.setOnCompletionListener { runOnMain(mainExecutor) { playingAudioId.value = null; activeMediaPlayer.value = null }; it.release() }
        mp.start()
        activeMediaPlayer.value = mp
        playingAudioId.value = msg.id
    } catch (e: Exception) { statusText.value = localize(isHu, "Hang lejátszási hiba: ${e.message}", "Audio playback error: ${e.message}") }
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

/*
 * Sends images and videos from content URIs to a Bluetooth peer and records them in the chat. An
 * image is decoded, scaled, JPEG-encoded, saved under the peer's directory, appended to the chat,
 * then written to the socket. A video is copied to a local file on a new thread, size-checked,
 * streamed in chunks with progress updates, and appended only after sending. Both use one frame
 * layout and hold the shared sendLock while writing, and every chat or status update is posted
 * through mainExecutor. The picker and camera handlers pass non-null URIs on, and the connection
 * handler loads stored history before handing off to the main executor.
 */

// Background body of the image send: scales the picked image, stores it on disk, adds it to the chat and sends it.
fun sendImageUriTask(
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
        val deviceDir = getDeviceDir(chatRootDir, peerAddress)
        // The name comes from the current time in milliseconds, so two images saved in the same
        // millisecond for one peer would share a file.
        val imgFile = File(deviceDir, "img_${System.currentTimeMillis()}.jpg")
        imgFile.writeBytes(imageBytes)
        
        // The message is appended before the socket write, so it shows in the chat even if sending
        // then fails and the catch only sets the status text.
        runOnMain(mainExecutor) {
            appendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = msgId, isMine = true, imagePath = imgFile.absolutePath, bitmap = scaledBitmap))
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
        // Any failure in decoding, saving or writing ends here; localize gets isHuState
        // with a Hungarian and an English text.
        runOnMain(mainExecutor) { setStatusText(statusTextState, localize(isHuState, "Képküldési hiba: ${e.message}", "Image send error: ${e.message}")) }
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
    // With no socket from getConnectedSocket, the video is dropped before any thread starts
    // or file is written.
    val socket = getConnectedSocket(connectedSocketState) ?: return
    // A missing address falls back to "unknown_device" as the directory key.
    val peerAddress = getConnectedDeviceAddress(connectedDeviceAddressState) ?: "unknown_device"
    val msgId = UUID.randomUUID().toString()

    // The copy and send run on a new thread, so the caller returns at once.
    Thread {
        try {
            // First copy the URI stream to a local file to get its size and ensure it's readable
            val deviceDir = getDeviceDir(chatRootDir, peerAddress)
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
            if (fileSize > MAX_VIDEO_BYTES) {
                localVideoFile.delete()
                runOnMain(mainExecutor) {
                    setStatusText(statusTextState, localize(isHuState, "A videó túl nagy (max. 20 MB)! Küldj rövidebb videót.", "Video is too large (max 20 MB)! Send a shorter video."))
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
                        runOnMain(mainExecutor) {
                            setTransferProgress(transferProgressState, localize(isHuState, "Videó küldése: $progress%", "Sending video: $progress%"))
                        }
                    }
                }
                dos.flush()
            }
            
            // Unlike images, the video enters the chat only after the full send, together with
            // clearing the progress text.
            runOnMain(mainExecutor) {
                setTransferProgress(transferProgressState, null)
                appendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = msgId, isMine = true, videoPath = localVideoFile.absolutePath))
            }
        } catch (e: Exception) {
            // On failure the progress text is cleared before the error is shown, so no stale
            // percentage remains.
            runOnMain(mainExecutor) {
                setTransferProgress(transferProgressState, null)
                setStatusText(statusTextState, localize(isHuState, "Videóküldési hiba: ${e.message}", "Video send error: ${e.message}"))
            }
        }
    }.start()
}

// Result of the image picker: sends the chosen image, if any.
fun onPhotoPicked(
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
) = uri?.let { sendImageUri(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, ackedIds, messagesState, mainExecutor, isHuState, statusTextState, it) } ?: Unit

// Result of the video picker: sends the chosen video, if any.
fun onVideoPicked(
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
fun onCameraResult(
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
    val uri = getPendingCameraUri(pendingCameraUriState)
    if (success && uri != null) {
        // Only a successful capture with a stored URI is sent, taking the same path as a picked
        // image.
        sendImageUri(connectedSocketState, connectedDeviceAddressState, context, sendLock, chatRootDir, ackedIds, messagesState, mainExecutor, isHuState, statusTextState, uri)
    }
    // Cleared on success and failure alike, so a later capture never reuses this URI.
    setPendingCameraUri(pendingCameraUriState, null)
}

private fun nativeBmsScreenOnDeviceConnected(
    chatRootDir: File,
    context: Context,
    connectedSocketState: MutableState<BluetoothSocket?>,
    connectedDeviceNameState: MutableState<String?>,
    connectedDeviceAddressState: MutableState<String?>,
    messagesState: MutableState<List<BmsMessage>>,
    peerNicknameState: MutableState<String?>,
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
    val loadedHistory = loadChatHistory(chatRootDir, address)
    runOnMain(mainExecutor) {
        // All the connection's state and the loaded history go to
        // applyConnection on the main executor.
        applyConnection(socket, name, address, loadedHistory, context, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, sendLock, isPeerTypingState, isHuState, statusTextState, notificationManager, isAppForegroundState)
    }
}

/*
 * Sets up and manages the Bluetooth chat link for the BMS screen, with each step writing its
 * results into Compose MutableState holders passed in by the caller. There are two ways to
 * connect: listening for an incoming RFCOMM connection on a background thread, or dialing a chosen
 * device, retrying on a fixed channel if the first attempt fails. Both paths end in
 * nativeBmsScreenOnDeviceConnected, which gets the socket, peer name and address. Scanning fills
 * the device list from bonded devices and then from discovery results, which a receiver registered
 * in a disposable effect collects. The permission callback starts listening and scanning only
 * after every requested permission is granted.
 */

/**
 * The listening server record and the outgoing socket both use this same UUID, so two peers can
 * only find each other's service if they share it.
 */
private val BMS_UUID: UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66")

// Applies a freshly established connection to the screen state and announces it.
fun applyConnection(
    socket: BluetoothSocket, name: String, address: String,
    loaded: List<BmsMessage>,
    context: Context, connectedSocket: MutableState<BluetoothSocket?>,
    connectedDeviceName: MutableState<String?>, connectedDeviceAddress: MutableState<String?>,
    messages: MutableState<List<BmsMessage>>, peerNickname: MutableState<String?>,
    myNickname: MutableState<String>, sendLock: Any,
    isPeerTyping: MutableState<Boolean>, isHu: MutableState<Boolean>,
    statusText: MutableState<String>, notificationManager: NotificationManager, isAppForeground: MutableState<Boolean>
) {
    // The socket is stored first because the nickname send below reads it from connectedSocket,
    // not from the socket parameter.
    setConnectedSocket(connectedSocket, socket)
    setConnectedDeviceName(connectedDeviceName, name)
    setConnectedDeviceAddress(connectedDeviceAddress, address)
    setMessages(messages, loaded)
    // The peer nickname is cleared so the previous partner's name does not carry over to the new
    // peer.
    setPeerNickname(peerNickname, null)
    // The own nickname is sent only when it is not blank, so an empty name never reaches the peer.
    if (getMyNickname(myNickname).isNotBlank()) {
        sendNicknamePacket( connectedSocket, sendLock, getMyNickname(myNickname))
    }
    // The typing indicator is cleared because no typing state has arrived from the new peer yet.
    setIsPeerTyping(isPeerTyping, false)
    // The same localized text feeds the status line, the background service and the notification,
    // so all three show the same connection message.
    val connText = localize(isHu, "Csatlakozva: $name", "Connected: $name")
    setStatusText(statusText, connText)
    BmsBackgroundService.start(context, connText)
    showIncomingNotification(context, notificationManager, isAppForeground, "BMS", connText)
}

/**
 * Runs one blocking accept on a new thread and hands at most one accepted socket to the shared
 * connect handler.
 */
private fun nativeBmsScreenStartListening(
    bluetoothAdapter: BluetoothAdapter?,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    serverThread: MutableState<Thread?>,
    context: Context,
    mainExecutor: Executor,
    chatRootDir: File,
    connectedSocket: MutableState<BluetoothSocket?>,
    connectedDeviceName: MutableState<String?>,
    connectedDeviceAddress: MutableState<String?>,
    messages: MutableState<List<BmsMessage>>,
    peerNickname: MutableState<String?>,
    myNickname: MutableState<String>,
    sendLock: Any,
    isPeerTyping: MutableState<Boolean>,
    notificationManager: NotificationManager,
    isAppForeground: MutableState<Boolean>
) {
    // With no adapter or Bluetooth off, only a status message is shown and no thread is started.
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
        setStatusText(statusText, localize(isHu, "Kapcsold be a Bluetooth-t!", "Turn on Bluetooth!"))
        return
    }
    // Any earlier listening thread is interrupted before a new one replaces it.
    getServerThread(serverThread)?.interrupt()
    val thread = Thread {
        try {
            val serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord( SERVICE_NAME, BMS_UUID)
            runOnMain(mainExecutor) { setStatusText(statusText, localize(isHu, "Várakozás bejövő kapcsolatra...", "Waiting for incoming connection...")); BmsBackgroundService.start(context, localize(isHu, "Várakozás bejövő kapcsolatra...", "Waiting for incoming connection...")) }
            val socket = serverSocket.accept()
            if (socket != null) {
                // A device that reports no name is shown by its address instead.
                val name = socket.getRemoteDevice().name ?: socket.remoteDevice.address
                val address = socket.remoteDevice.address
                // The server socket is closed after the first accept, so each call takes only one
                // incoming connection and another needs a new call to this function.
                serverSocket.close()
                nativeBmsScreenOnDeviceConnected( chatRootDir, context, connectedSocket, connectedDeviceName, connectedDeviceAddress, messages, peerNickname, myNickname, sendLock, isPeerTyping, isHu, statusText, notificationManager, isAppForeground, mainExecutor, socket, name, address)
            }
        } catch (e: IOException) {
            // The error text is skipped when the thread was interrupted, so a listener that was
            // replaced by a newer one stays quiet.
            if (!Thread.currentThread().isInterrupted) runOnMain(mainExecutor) { setStatusText(statusText, localize(isHu, "Szerver leállt: ${e.message}", "Server stopped: ${e.message}")) }
        }
    }
    // The thread is stored before it starts so the next call to this function can find and
    // interrupt it.
    setServerThread(serverThread, thread)
    thread.start()
}

/**
 * Dials a chosen device on a background thread, so the blocking connect never runs on the caller's
 * thread.
 */
fun nativeBmsScreenConnectToDevice(
    bluetoothAdapter: BluetoothAdapter?,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    chatRootDir: File,
    context: Context,
    connectedSocket: MutableState<BluetoothSocket?>,
    connectedDeviceName: MutableState<String?>,
    connectedDeviceAddress: MutableState<String?>,
    messages: MutableState<List<BmsMessage>>,
    peerNickname: MutableState<String?>,
    myNickname: MutableState<String>,
    sendLock: Any,
    isPeerTyping: MutableState<Boolean>,
    notificationManager: NotificationManager,
    isAppForeground: MutableState<Boolean>,
    mainExecutor: Executor,
    device: BluetoothDevice
) {
    // The displayed name falls back to the address when the device has no name.
    val name = device.name ?: device.address
    val address = device.address
    setStatusText(statusText, localize(isHu, "Csatlakozás ehhez: $name...", "Connecting to: $name..."))
    // Discovery is cancelled before connecting because an ongoing Bluetooth scan slows down or
    // disrupts RFCOMM connects.
    bluetoothAdapter?.cancelDiscovery()
    Thread {
        try {
            // The first attempt looks up the service by BMS_UUID, which matches the record
            // published by the listening side.
            val socket = device.createRfcommSocketToServiceRecord(BMS_UUID)
            socket.connect()
            nativeBmsScreenOnDeviceConnected( chatRootDir, context, connectedSocket, connectedDeviceName, connectedDeviceAddress, messages, peerNickname, myNickname, sendLock, isPeerTyping, isHu, statusText, notificationManager, isAppForeground, mainExecutor, socket, name, address)
        } catch (e: IOException) {
            try {
                // Fallback: open an RFCOMM socket directly on channel 1 via the hidden API.
                val socket = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType).invoke(device, 1) as BluetoothSocket
                // Any exception from the reflective call or from connect goes to the outer failure
                // branch.
                socket.connect()
                nativeBmsScreenOnDeviceConnected( chatRootDir, context, connectedSocket, connectedDeviceName, connectedDeviceAddress, messages, peerNickname, myNickname, sendLock, isPeerTyping, isHu, statusText, notificationManager, isAppForeground, mainExecutor, socket, name, address)
            } catch (e2: Exception) {
                // The fallback's message is preferred; when it is null, the first attempt's
                // message is shown.
                runOnMain(mainExecutor) { setStatusText(statusText, localize(isHu, "Sikertelen csatlakozás: ${e2.message ?: e.message}", "Connection failed: ${e2.message ?: e.message}")) }
            }
        }
    }.start()
}

/**
 * Lists known devices at once and starts discovery so the receiver can add devices that are found
 * later.
 */
private fun nativeBmsScreenStartScan(
    bluetoothAdapter: BluetoothAdapter?,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    discoveredDevices: MutableState<List<BluetoothDevice>>
) {
    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled) {
        setStatusText(statusText, localize(isHu, "Kapcsold be a Bluetooth-t!", "Turn on Bluetooth!"))
        return
    }
    // Bonded devices are placed first so paired peers appear even if they are not advertising; a
    // null set becomes an empty list.
    setDiscoveredDevices(discoveredDevices, bluetoothAdapter.bondedDevices?.toList() ?: emptyList())
    // A scan that is already running is cancelled before a new one starts.
    if (bluetoothAdapter.isDiscovering) bluetoothAdapter.cancelDiscovery()
    bluetoothAdapter.startDiscovery()
    setStatusText(statusText, localize(isHu, "Közeli Bluetooth eszközök keresése...", "Scanning for nearby Bluetooth devices..."))
}

// Registers the device discovery receiver; the returned result releases it and the call resources.
@SuppressLint("MissingPermission")
fun DisposableEffectScope.registerDeviceFoundReceiver(context: Context, discoveredDevices: MutableState<List<BluetoothDevice>>, isInCall: MutableState<Boolean>, audioRecordThread: MutableState<Thread?>, audioTrack: MutableState<AudioTrack?>, connectedSocket: MutableState<BluetoothSocket?>, sendLock: Any, activeMediaPlayer: MutableState<android.media.MediaPlayer?>, voiceRecorder: MutableState<MediaRecorder?>, serverThread: MutableState<Thread?>): DisposableEffectResult {
    // The receiver is created around discoveredDevices so found devices are written into that list
    // while the effect is active.
    val r = DeviceFoundReceiver(discoveredDevices)
    context.registerReceiver(r, IntentFilter(BluetoothDevice.ACTION_FOUND))
    return AudioCallDisposable(
        context, r, isInCall,
        audioRecordThread, audioTrack,
        connectedSocket, sendLock,
        activeMediaPlayer, voiceRecorder, serverThread
    )
}

/**
 * Handles the permission request result by starting both the listener and the scan.
 */
fun onPermissionsResult(
    bluetoothAdapter: BluetoothAdapter?,
    isHu: MutableState<Boolean>, statusText: MutableState<String>,
    serverThread: MutableState<Thread?>, context: Context, mainExecutor: Executor,
    chatRootDir: File, connectedSocket: MutableState<BluetoothSocket?>,
    connectedDeviceName: MutableState<String?>, connectedDeviceAddress: MutableState<String?>,
    messages: MutableState<List<BmsMessage>>, peerNickname: MutableState<String?>,
    myNickname: MutableState<String>, sendLock: Any, isPeerTyping: MutableState<Boolean>,
    notificationManager: NotificationManager, isAppForeground: MutableState<Boolean>,
    discoveredDevices: MutableState<List<BluetoothDevice>>,
    perms: Map<String, Boolean>
) {
    // Every entry must be true: for example, one denied permission among three makes all() false
    // and shows the denial message. An empty map makes all() true, so listening and scanning still
    // start.
    if (perms.values.all { it }) {
        nativeBmsScreenStartListening(
            bluetoothAdapter, isHu, statusText,
            serverThread, context, mainExecutor,
            chatRootDir, connectedSocket, connectedDeviceName, connectedDeviceAddress,
            messages, peerNickname, myNickname,
            sendLock, isPeerTyping, notificationManager, isAppForeground
        )
        // The scan starts after the listener so this device is both waiting for peers and looking
        // for them.
        nativeBmsScreenStartScan(bluetoothAdapter, isHu, statusText, discoveredDevices)
    } else setStatusText(statusText, localize(isHu, "Engedélyek megtagadva!", "Permissions denied!"))
}

/**
 * The activity result is ignored.
 */
fun onDiscoverableResult(result: ActivityResult) {}

/**
 * Passes false so the nickname dialog closes.
 */
fun dismissNicknameDialog(showNicknameDialog: MutableState<Boolean>)
    { setShowNicknameDialog(showNicknameDialog, false) }

/**
 * Title of the contact nickname dialog in the chosen language.
 */
@Composable
fun contactNicknameTitle(isHu: MutableState<Boolean>)
    { Text(localize(isHu, "Partner beceneve", "Contact nickname")) }

/**
 * A single-line field bound to tempNicknameInput: each edit writes directly to the state, and the
 * field reads it back through getTempNicknameInput.
 */
@Composable
fun contactNicknameField(tempNicknameInput: MutableState<String>, isHu: MutableState<Boolean>)
    { OutlinedTextField( value = getTempNicknameInput(tempNicknameInput), onValueChange = { tempNicknameInput.value = it }, singleLine = true, placeholder = { Text(localize(isHu, "Pl.: Anya, Apa stb.", "e.g., Mom, Dad, etc.")) }
    )
}

/*
 * Builds the composable pieces of two dialogs: a nickname editor and an about-and-license box. All
 * state lives in MutableState holders passed in from the caller and is read and written only
 * through the get/set helper functions, so these composables keep no state of their own. Every
 * label passes through localize, which picks the Hungarian or English text from isHu. Saving writes to
 * SharedPreferences, updates the peer nickname and device list, and then hides the dialog, while
 * cancel and dismiss only clear a visibility flag.
 */

// Dialog buttons, the nickname and license texts, and the license body of the native BMS screen.
// They use these members declared elsewhere in the file:
// fun setLocalNickname(prefs: SharedPreferences, address: String, nick: String)
// fun setTempNicknameInput(tempNicknameInput: MutableState<String>, value: String)
// fun setPeerNickname(peerNickname: MutableState<String?>, value: String?)
// fun setShowNicknameDialog(showNicknameDialog: MutableState<Boolean>, value: Boolean)
// fun getTempNicknameInput(tempNicknameInput: MutableState<String>): String
// fun localize(isHu: MutableState<Boolean>, hu: String, en: String): String
// fun getDiscoveredDevices(discoveredDevices: MutableState<List<BluetoothDevice>>): List<BluetoothDevice>
// fun setDiscoveredDevices(discoveredDevices: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>)
// fun getConnectedDeviceAddress(connectedDeviceAddress: MutableState<String?>): String
// fun setShowLicenseDialog(showLicenseDialog: MutableState<Boolean>, value: Boolean)

@Composable
fun nicknameTextField(tempNicknameInput: MutableState<String>, isHu: MutableState<Boolean>) {
    // Each keystroke is written back to tempNicknameInput, and the field shows whatever that state
    // holds. This lets the save button read the same text later.
    OutlinedTextField(
        value = getTempNicknameInput(tempNicknameInput),
        onValueChange = { v -> setTempNicknameInput(tempNicknameInput, v) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { contactNamePlaceholder(isHu) },
        singleLine = true
    )
}

@Composable
fun contactNamePlaceholder(isHu: MutableState<Boolean>) {
    // Shown only while the field is empty. The language follows the current isHu value on each
    // recomposition.
    Text(localize(isHu, "Írd be a partner nevét...", "Enter contact name..."))
}

@Composable
fun nicknameSaveButton(
    prefs: SharedPreferences,
    connectedDeviceAddress: MutableState<String?>,
    tempNicknameInput: MutableState<String>,
    peerNickname: MutableState<String?>,
    discoveredDevices: MutableState<List<BluetoothDevice>>,
    showNicknameDialog: MutableState<Boolean>,
    isHu: MutableState<Boolean>
) {
    // The untrimmed input is stored under the connected device's address, but the in-memory
    // nickname is trimmed. For example, " Anna " is stored as typed, while peerNickname becomes
    // "Anna". An all-space input gives a null peerNickname. The dialog is hidden only after all
    // updates are made.
    TextButton(onClick = {
        val addr = getConnectedDeviceAddress(connectedDeviceAddress)
        setLocalNickname(prefs, addr, getTempNicknameInput(tempNicknameInput))
        val value = getTempNicknameInput(tempNicknameInput).trim()
        setPeerNickname(peerNickname, if (value.isBlank()) null else value)
        // Reassign a copy so the device list recomposes with the new nickname
        val devs = getDiscoveredDevices(discoveredDevices)
        setDiscoveredDevices(discoveredDevices, devs.toList())
        setShowNicknameDialog(showNicknameDialog, false)
    }) { Text(localize(isHu, "Mentés", "Save")) }
}

@Composable
fun nicknameCancelButton(showNicknameDialog: MutableState<Boolean>, isHu: MutableState<Boolean>) {
    // Only hides the dialog. The typed text stays in tempNicknameInput, and the stored nickname is
    // left as it was.
    TextButton(onClick = { setShowNicknameDialog(showNicknameDialog, false) }) {
        Text(localize(isHu, "Mégse", "Cancel"))
    }
}

/**
 * A plain non-composable function with the same effect as the dismiss button's click, so it can be
 * passed where a composable cannot be called.
 */
fun dismissLicenseDialog(showLicenseDialog: MutableState<Boolean>) {
    setShowLicenseDialog(showLicenseDialog, false)
}

@Composable
fun licenseDismissButton(showLicenseDialog: MutableState<Boolean>, isHu: MutableState<Boolean>) {
    TextButton(onClick = { setShowLicenseDialog(showLicenseDialog, false) }) {
        Text(localize(isHu, "Rendben", "OK"))
    }
}

@Composable
fun aboutLicenseTitle(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "Névjegy és Licenc", "About & License"))
}

@Composable
fun licenseContent(licenseHeader: String, licenseBody: String) {
    // Vertical scrolling keeps a long license body reachable inside the dialog instead of clipping
    // it. The bold header and the smaller body text are separated by an 8 dp gap.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(licenseHeader, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Spacer(modifier = Modifier.height(8.dp))
        Text(licenseBody, style = MaterialTheme.typography.bodySmall)
    }
}

/*
 * Builds the Compose title and button column of a per-message options menu, driven entirely by
 * MutableState holders passed in by the caller. Each button offers an action that fits the message
 * (copy, save media, delete on both sides, remove locally) and then resets the selected message to
 * null, except the remove button, which hands that state to removeFromChat. Labels pass a
 * Hungarian and an English string to localize along with isHu.
 */

/**
 * Passing null as the selected message marks that no message is chosen for options.
 */
private fun clearMessageToDelete(messageToDelete: MutableState<BmsMessage?>) {
    setMessageToDelete(messageToDelete, null)
}

@Composable
private fun messageOptionsTitle(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "Üzenet műveletek", "Message options"))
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
                setStatusText(statusText, localize(isHu, "Szöveg a vágólapra másolva", "Text copied to clipboard"))
                setMessageToDelete(messageToDelete, null)
            }, modifier = Modifier.fillMaxWidth()) {
                Text(localize(isHu, "📋 Szöveg másolása", "📋 Copy text"))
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
                setStatusText(statusText, if (ok) localize(isHu, "Mentve a Galériába / Letöltésekbe!", "Saved to Gallery / Downloads!") else localize(isHu, "Mentés sikertelen", "Failed to save"))
                setMessageToDelete(messageToDelete, null)
            }, modifier = Modifier.fillMaxWidth()) {
                Text(localize(isHu, "💾 Mentés a telefonra", "💾 Save to device"))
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
                deleteForEveryoneLabel(isHu)
            }
        }
        // Shown for every message; this branch sends no packet itself.
        OutlinedButton(onClick = {
            removeFromChat(targetMsg, messages, connectedDeviceAddress, chatRootDir, messageToDelete)
        }, modifier = Modifier.fillMaxWidth()) {
            deleteForMeLabel(isHu)
        }
    }
}

/*
 * Builds the pieces of two confirmation dialogs, one for deleting a single message and one for
 * wiping a device's saved chat history, plus the nickname button. Each dialog is driven by a
 * shared MutableState: a non-null messageToDelete or deviceHistoryToDelete means that dialog is
 * showing, and every action or cancel handler sets it back to null. All visible text goes through
 * localize, where isHu picks the Hungarian or English string.
 */

// Labels and button content of the message and device-history delete dialogs and the
// nickname button label, plus their click handlers.

@Composable
fun RowScope.deleteForEveryoneLabel(isHu: MutableState<Boolean>) {
    Text(text = localize(isHu, "🗑 Törlés mindenkinél", "🗑 Delete for everyone"), color = MaterialTheme.colorScheme.error)
}

/**
 * Removes the message by its id through removeMessageById, which also gets the connected device
 * address and chatRootDir, and only then sets messageToDelete to null to close the dialog.
 */
fun removeFromChat(targetMsg: BmsMessage, messages: MutableState<List<BmsMessage>>, connectedDeviceAddress: MutableState<String?>, chatRootDir: File, messageToDelete: MutableState<BmsMessage?>) {
    removeMessageById(messages, connectedDeviceAddress, chatRootDir, targetMsg.id)
    setMessageToDelete(messageToDelete, null)
}

@Composable
fun RowScope.deleteForMeLabel(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "🗑 Törlés csak nálam", "🗑 Delete for me"))
}

@Composable
fun deleteMessageButton(messageToDelete: MutableState<BmsMessage?>, isHu: MutableState<Boolean>) {
    // Cancel only clears messageToDelete, so messages and stored files stay untouched.
    TextButton(onClick = { setMessageToDelete(messageToDelete, null) }) { Text(localize(isHu, "Mégse", "Cancel")) }
}

/**
 * Sets deviceHistoryToDelete to null, the same reset that the delete and cancel buttons do.
 */
fun clearDeviceHistoryToDelete(deviceHistoryToDelete: MutableState<BluetoothDevice?>) {
    setDeviceHistoryToDelete(deviceHistoryToDelete, null)
}

@Composable
fun deleteChatHistoryTitle(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "Beszélgetés törlése", "Delete chat history"))
}

@Composable
fun deleteSavedHistoryText(targetDev: BluetoothDevice, isHu: MutableState<Boolean>) {
    // Falls back to the address when the device has no name, so the prompt never shows "null".
    Text(localize(isHu, "Törlöd a mentett előzményeket ehhez az eszközhöz: ${targetDev.name ?: targetDev.address}?", "Delete saved chat history for: ${targetDev.name ?: targetDev.address}?"))
}

@Suppress("DEPRECATION", "MissingPermission")
@Composable
fun deleteHistoryButton(chatRootDir: File, targetDev: BluetoothDevice, deviceHistoryToDelete: MutableState<BluetoothDevice?>, discoveredDevices: MutableState<List<BluetoothDevice>>, isHu: MutableState<Boolean>) {
    // Wipes everything saved under chatRootDir for this address and closes the dialog, while the
    // device itself stays in discoveredDevices.
    TextButton(onClick = {
        deleteEntireDeviceHistory(chatRootDir, targetDev.address)
        setDeviceHistoryToDelete(deviceHistoryToDelete, null)
        // Új listapéldány, hogy a lista újrarajzolódjon
        setDiscoveredDevices(discoveredDevices, getDiscoveredDevices(discoveredDevices).toList())
    }) { Text(localize(isHu, "Törlés", "Delete")) }
}

@Composable
fun deleteHistoryCancelButton(deviceHistoryToDelete: MutableState<BluetoothDevice?>, isHu: MutableState<Boolean>) {
    TextButton(onClick = { setDeviceHistoryToDelete(deviceHistoryToDelete, null) }) { Text(localize(isHu, "Mégse", "Cancel")) }
}

fun openNicknameDialog(myNickname: MutableState<String>, tempNicknameInput: MutableState<String>, showNicknameDialog: MutableState<Boolean>) {
    // Fills the edit field with the current nickname before showing the dialog, so editing starts
    // from the saved value.
    setTempNicknameInput(tempNicknameInput, getMyNickname(myNickname))
    setShowNicknameDialog(showNicknameDialog, true)
}

@Composable
fun RowScope.nicknameButtonLabel(myNickname: MutableState<String>, isHu: MutableState<Boolean>) {
    // A blank nickname, whether empty or only whitespace, shows the translated placeholder
    // instead.
    Text(text = if (!getMyNickname(myNickname).isBlank()) "👤 ${getMyNickname(myNickname)}" else localize(isHu, "👤 Becenév", "👤 Nickname"))
}

/*
 * Lays out the top row of the native BMS card, with a tappable name column on the left and the
 * call controls on the right. Shared screen state arrives as MutableState holders: reading .value
 * during composition ties recomposition to those values, and the click lambdas pass the same
 * holders to onNicknameClick, onCallToggle and NativeBmsScreenDisconnectAction for use at click time. sendLock is handed
 * through unchanged and also keys the remembered hang-up and call lambdas.
 */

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
    messages: MutableState<List<BmsMessage>>,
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
        val editAction = remember { { onNicknameClick(peerNickname, tempNicknameInput, showNicknameDialog) } }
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
            // The typing line appears only while isPeerTyping is true; localize gets isHu along with the
            // Hungarian and English strings.
            if (isPeerTyping.value) {
                Text(
                    text = localize(isHu, "Éppen ír...", "Typing..."),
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
            // onCallToggle are captured at that point.
            val callAction = remember(sendLock) { { onCallToggle(isInCall, isOutgoingRinging, audioRecordThread, audioTrack, connectedSocket, sendLock) } }
            Button(onClick = callAction, colors = hangupColors) {
                // The hang-up button has no fixed label; its content is whatever CallButtonContent
                // emits, and CallButtonContent receives the ringing and call state.
                CallButtonContent(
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
            // NativeBmsScreenDisconnectAction receives the connection, message list and status holders.
            val leaveAction = remember(sendLock, context) { { NativeBmsScreenDisconnectAction(context, isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, connectedDeviceName, connectedDeviceAddress, messages, isPeerTyping, isHu, statusText) } }
            TextButton(onClick = leaveAction) {
                // The TextButton's label comes from NativeBmsScreenLeaveLabel, based on isHu.
                NativeBmsScreenLeaveLabel(isHu)
            }
        }
    }
    // The incoming-call panel shows only while isIncomingRinging is true.
    if (isIncomingRinging.value) {
        Spacer(Modifier.height(6.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            incomingCallContent(isHu, sendLock, context, mainExecutor, isIncomingRinging, connectedSocket, isInCall, statusText, audioTrack, audioRecordThread)
        }
    }
}

/*
 * Call controls for a Bluetooth peer link: opening the nickname dialog, starting or cancelling a
 * call, and drawing the call button's content. All state lives in MutableState holders passed in
 * by the caller, so changes here recompose the screen. Every write to the shared socket is wrapped
 * in synchronized(sendLock), so frames from different threads don't interleave.
 */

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
    Text(
        when {
            isInCall.value -> localize(isHu, "Befejez", "End")
            isOutgoingRinging.value -> localize(isHu, "Csörög...", "Ringing...")
            else -> localize(isHu, "Hívás", "Call")
        }
    )
}

/*
 * Shows an incoming-call row with a ringing label and accept and decline buttons, each wired to a
 * remembered lambda. Both handlers first clear the ringing flag and stop the ring. Accept then
 * sends a short framed message over the connected Bluetooth socket on a background thread and
 * starts the audio call, while decline stops the audio call. All state lives in MutableState
 * holders passed in by the caller, and sendLock is the monitor shared with other writers to the
 * socket.
 */

// This section holds the incoming-call panel of the native BMS screen: the ringing
// text and the accept and decline buttons. localize, startAudioCall and stopAudioCall are declared in
// other sections of the file.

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
        Text(localize(isHu, "📞 Bejövő hívás...", "📞 Incoming call..."), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))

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
                Text(localize(isHu, "Felvesz", "Accept"))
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
                Text(localize(isHu, "Elutasít", "Decline"))
            }
        }
    }
}

private fun getIsHu(isHu: MutableState<Boolean>): Boolean {
    return isHu.value
}

private fun setIsHu(isHu: MutableState<Boolean>, value: Boolean) {
    isHu.value = value
}

private fun getMyNickname(myNickname: MutableState<String>): String {
    return myNickname.value
}

private fun setMyNickname(myNickname: MutableState<String>, value: String) {
    myNickname.value = value
}

private fun getPeerNickname(peerNickname: MutableState<String?>): String? {
    return peerNickname.value
}

private fun setPeerNickname(peerNickname: MutableState<String?>, value: String?) {
    peerNickname.value = value
}

private fun getShowNicknameDialog(showNicknameDialog: MutableState<Boolean>): Boolean {
    return showNicknameDialog.value
}

private fun setShowNicknameDialog(showNicknameDialog: MutableState<Boolean>, value: Boolean) {
    showNicknameDialog.value = value
}

private fun getTempNicknameInput(tempNicknameInput: MutableState<String>): String {
    return tempNicknameInput.value
}

private fun setTempNicknameInput(tempNicknameInput: MutableState<String>, value: String) {
    tempNicknameInput.value = value
}

private fun getIsIncomingRinging(isIncomingRinging: MutableState<Boolean>): Boolean {
    return isIncomingRinging.value
}

private fun setIsIncomingRinging(isIncomingRinging: MutableState<Boolean>, value: Boolean) {
    isIncomingRinging.value = value
}

private fun getIsOutgoingRinging(isOutgoingRinging: MutableState<Boolean>): Boolean {
    return isOutgoingRinging.value
}

private fun setIsOutgoingRinging(isOutgoingRinging: MutableState<Boolean>, value: Boolean) {
    isOutgoingRinging.value = value
}

private fun getPendingCameraUri(pendingCameraUri: MutableState<Uri?>): Uri? {
    return pendingCameraUri.value
}

private fun setPendingCameraUri(pendingCameraUri: MutableState<Uri?>, uri: Uri?) {
    pendingCameraUri.value = uri
}

fun localize(isHu: MutableState<Boolean>, hu: String, en: String): String = if (getIsHu(isHu)) hu else en

private fun runOnMain(mainExecutor: Executor, action: () -> Unit) {
    mainExecutor.execute(action)
}

private fun getIsAppForeground(isAppForeground: MutableState<Boolean>): Boolean {
    return isAppForeground.value
}

private fun setIsAppForeground(isAppForeground: MutableState<Boolean>, value: Boolean) {
    isAppForeground.value = value
}

// Tracks whether the app is in the foreground for as long as the effect is active
fun DisposableEffectScope.observeAppForeground(
    lifecycleOwner: LifecycleOwner,
    notificationManager: NotificationManager,
    isAppForeground: MutableState<Boolean>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { owner, event ->
        onLifecycleEvent(notificationManager, isAppForeground, owner, event)
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

private fun onLifecycleEvent(
    notificationManager: NotificationManager,
    isAppForeground: MutableState<Boolean>,
    owner: LifecycleOwner,
    event: Lifecycle.Event
) {
    when (event) {
        Lifecycle.Event.ON_RESUME -> {
            setIsAppForeground(isAppForeground, true)
            notificationManager.cancel(MSG_NOTIF_ID)
        }
        Lifecycle.Event.ON_PAUSE -> {
            setIsAppForeground(isAppForeground, false)
        }
        else -> {}
    }
}

private fun showIncomingNotification(
    context: Context,
    notificationManager: NotificationManager,
    isAppForeground: MutableState<Boolean>,
    senderTitle: String,
    messagePreview: String
) {
    if (getIsAppForeground(isAppForeground)) return
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
        if (ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) return
    }
    val openIntent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
    }
    val pendingIntent = PendingIntent.getActivity(
        context,
        1,
        openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val notification = NotificationCompat.Builder(context, MSG_CHANNEL_ID)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(senderTitle)
        .setContentText(messagePreview)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()
    notificationManager.notify(MSG_NOTIF_ID, notification)
}

private fun getStatusText(statusText: MutableState<String>): String {
    return statusText.value
}

private fun setStatusText(statusText: MutableState<String>, value: String) {
    statusText.value = value
}

fun getDiscoveredDevices(discoveredDevices: MutableState<List<BluetoothDevice>>): List<BluetoothDevice> {
    return discoveredDevices.value
}

fun setDiscoveredDevices(discoveredDevices: MutableState<List<BluetoothDevice>>, list: List<BluetoothDevice>) {
    discoveredDevices.value = list
}

fun getConnectedSocket(connectedSocket: MutableState<BluetoothSocket?>): BluetoothSocket? {
    return connectedSocket.value
}

private fun setConnectedSocket(connectedSocket: MutableState<BluetoothSocket?>, socket: BluetoothSocket?) {
    connectedSocket.value = socket
}

private fun getConnectedDeviceName(connectedDeviceName: MutableState<String?>): String? {
    return connectedDeviceName.value
}

private fun setConnectedDeviceName(connectedDeviceName: MutableState<String?>, value: String?) {
    connectedDeviceName.value = value
}

private fun getConnectedDeviceAddress(connectedDeviceAddress: MutableState<String?>): String? {
    return connectedDeviceAddress.value
}

private fun setConnectedDeviceAddress(connectedDeviceAddress: MutableState<String?>, value: String?) {
    connectedDeviceAddress.value = value
}

fun getServerThread(serverThread: MutableState<Thread?>): Thread? {
    return serverThread.value
}

private fun setServerThread(serverThread: MutableState<Thread?>, thread: Thread?) {
    serverThread.value = thread
}

private fun getMessages(messages: MutableState<List<BmsMessage>>): List<BmsMessage> {
    return messages.value
}

private fun setMessages(messages: MutableState<List<BmsMessage>>, list: List<BmsMessage>) {
    messages.value = list
}

private fun getInputText(inputText: MutableState<String>): String {
    return inputText.value
}

private fun setInputText(inputText: MutableState<String>, value: String) {
    inputText.value = value
}

private fun getTransferProgress(transferProgress: MutableState<String?>): String? {
    return transferProgress.value
}

private fun setTransferProgress(transferProgress: MutableState<String?>, value: String?) {
    transferProgress.value = value
}

private fun getMessageToDelete(messageToDelete: MutableState<BmsMessage?>): BmsMessage? {
    return messageToDelete.value
}

fun setMessageToDelete(messageToDelete: MutableState<BmsMessage?>, message: BmsMessage?) {
    messageToDelete.value = message
}

private fun getDeviceHistoryToDelete(deviceHistoryToDelete: MutableState<BluetoothDevice?>): BluetoothDevice? {
    return deviceHistoryToDelete.value
}

fun setDeviceHistoryToDelete(deviceHistoryToDelete: MutableState<BluetoothDevice?>, device: BluetoothDevice?) {
    deviceHistoryToDelete.value = device
}

private fun getShowLicenseDialog(showLicenseDialog: MutableState<Boolean>): Boolean {
    return showLicenseDialog.value
}

private fun setShowLicenseDialog(showLicenseDialog: MutableState<Boolean>, value: Boolean) {
    showLicenseDialog.value = value
}

private fun getIsPeerTyping(isPeerTyping: MutableState<Boolean>): Boolean {
    return isPeerTyping.value
}

private fun setIsPeerTyping(isPeerTyping: MutableState<Boolean>, value: Boolean) {
    isPeerTyping.value = value
}

private fun getLastTypingSentTime(lastTypingSentTime: MutableLongState): Long {
    return lastTypingSentTime.longValue
}

private fun setLastTypingSentTime(lastTypingSentTime: MutableLongState, value: Long) {
    lastTypingSentTime.longValue = value
}

private fun getIsRecordingVoice(isRecordingVoice: MutableState<Boolean>): Boolean {
    return isRecordingVoice.value
}

private fun setIsRecordingVoice(isRecordingVoice: MutableState<Boolean>, value: Boolean) {
    isRecordingVoice.value = value
}

fun getVoiceRecorder(voiceRecorder: MutableState<MediaRecorder?>): MediaRecorder? {
    return voiceRecorder.value
}

private fun setVoiceRecorder(voiceRecorder: MutableState<MediaRecorder?>, recorder: MediaRecorder?) {
    voiceRecorder.value = recorder
}

private fun getCurrentVoiceFile(currentVoiceFile: MutableState<File?>): File? {
    return currentVoiceFile.value
}

private fun setCurrentVoiceFile(currentVoiceFile: MutableState<File?>, file: File?) {
    currentVoiceFile.value = file
}

fun getPlayingAudioId(playingAudioId: MutableState<String?>): String? {
    return playingAudioId.value
}

private fun setPlayingAudioId(playingAudioId: MutableState<String?>, value: String?) {
    playingAudioId.value = value
}

fun getActiveMediaPlayer(activeMediaPlayer: MutableState<MediaPlayer?>): MediaPlayer? {
    return activeMediaPlayer.value
}

private fun setActiveMediaPlayer(activeMediaPlayer: MutableState<MediaPlayer?>, player: MediaPlayer?) {
    activeMediaPlayer.value = player
}

private fun getIsInCall(isInCall: MutableState<Boolean>): Boolean {
    return isInCall.value
}

private fun setIsInCall(isInCall: MutableState<Boolean>, value: Boolean) {
    isInCall.value = value
}

private fun getAudioTrack(audioTrack: MutableState<AudioTrack?>): AudioTrack? {
    return audioTrack.value
}

private fun setAudioTrack(audioTrack: MutableState<AudioTrack?>, track: AudioTrack?) {
    audioTrack.value = track
}

private fun getAudioRecordThread(audioRecordThread: MutableState<Thread?>): Thread? {
    return audioRecordThread.value
}

private fun setAudioRecordThread(audioRecordThread: MutableState<Thread?>, thread: Thread?) {
    audioRecordThread.value = thread
}

private fun getDeviceDir(chatRootDir: File, address: String): File {
    val safeName = address.replace(":", "_")
    return File(chatRootDir, safeName).also { it.mkdirs() }
}

fun getLocalNickname(prefs: SharedPreferences, address: String?): String {
    if (address == null) return ""
    return prefs.getString("nick_$address", "") ?: ""
}

private fun setLocalNickname(prefs: SharedPreferences, address: String?, nick: String) {
    if (address == null) return
    if (nick.isBlank()) {
        prefs.edit().remove("nick_$address").apply()
    } else {
        prefs.edit().putString("nick_$address", nick.trim()).apply()
    }
}

fun hasSavedHistory(chatRootDir: File, address: String): Boolean {
    val dir = getDeviceDir(chatRootDir, address)
    val file = File(dir, "messages.json")
    return file.exists() && file.length() > 5
}

private fun saveChatHistory(chatRootDir: File, address: String?, list: List<BmsMessage>) {
    if (address == null) return
    try {
        val dir = getDeviceDir(chatRootDir, address)
        val jsonArray = JSONArray()
        list.forEach { msg ->
            val obj = JSONObject()
            obj.put("id", msg.id)
            obj.put("isMine", msg.isMine)
            obj.put("timestamp", msg.timestamp)
            obj.put("delivered", msg.delivered)
            msg.text?.let { obj.put("text", it) }
            msg.imagePath?.let { obj.put("imagePath", it) }
            msg.videoPath?.let { obj.put("videoPath", it) }
            msg.audioPath?.let { obj.put("audioPath", it) }
            jsonArray.put(obj)
        }
        val targetFile = File(dir, "messages.json")
        targetFile.writeText(jsonArray.toString())
    } catch (e: Exception) {}
}

/*
 * Sends the outgoing traffic of a Bluetooth chat session: live call audio, text lines, recorded
 * voice notes and images. Each send writes a framed packet to the connected socket's output
 * stream: a type byte, a big-endian int length from DataOutputStream, then the payload. Every
 * frame is written inside synchronized(sendLock), so frames from the call thread and from the text
 * and voice senders never interleave. Shared state lives in Compose MutableState holders that are
 * read and written through small helpers, socket writes run on new threads, and UI feedback is
 * posted back through runOnMain.
 */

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
    statusTextState: MutableState<String>,
    audioTrackState: MutableState<AudioTrack?>,
    sendLock: Any,
    audioRecordThreadState: MutableState<Thread?>,
    mainExecutor: Executor,
    sendBegin: Boolean
) {
    // Returns with no effect if no socket is connected or a call is already active, so a second
    // start cannot open another recorder and track.
    val socket = getConnectedSocket(connectedSocketState) ?: return
    if (getIsInCall(isInCallState)) return
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        setStatusText(statusTextState, localize(isHuState, "Engedélyezd a Mikrofont a Beállításokban!", "Allow Microphone in Settings!"))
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
        setStatusText(statusTextState, localize(isHuState, "A hangeszköz nem támogatott ezen a telefonon", "Audio hardware not supported on this device"))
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
            .apply { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) setPerformanceMode(android.media.AudioTrack.PERFORMANCE_MODE_LOW_LATENCY) }
            .build()
        // isInCall is set to true before the recording thread starts because its loop tests that
        // flag and would otherwise exit at once.
        track.play()
        setAudioTrack(audioTrackState, track)
        setIsInCall(isInCallState, true)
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
                    runOnMain(mainExecutor) { setStatusText(statusTextState, localize(isHuState, "Mikrofon indítása sikertelen", "Microphone initialization failed")); stopAudioCall(isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, false) }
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
                while (getIsInCall(isInCallState) && !Thread.currentThread().isInterrupted && socket.isConnected) {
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
                runOnMain(mainExecutor) { setStatusText(statusTextState, localize(isHuState, "Hívás hiba: ${e.message}", "Call error: ${e.message}")); stopAudioCall(isInCallState, audioRecordThreadState, audioTrackState, connectedSocketState, sendLock, false) }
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
        setStatusText(statusTextState, localize(isHuState, "Hívás indítási hiba: ${e.message}", "Failed to start call: ${e.message}"))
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
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    connectedDeviceAddressState: MutableState<String?>,
    chatRootDir: File,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    mainExecutor: Executor,
    text: String
) {
    val socket = getConnectedSocket(connectedSocketState) ?: return
    if (text.isBlank()) return
    val messageId = UUID.randomUUID().toString()
    // The typing indicator is cleared before the message is sent.
    sendTypingPacket(connectedSocketState, sendLock, false)
    
    appendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = messageId, isMine = true, text = text, timestamp = BmsExtensions.currentTime()))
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
            runOnMain(mainExecutor) { setStatusText(statusTextState, localize(isHuState, "Küldési hiba: ${e.message}", "Send error: ${e.message}")) }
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
    statusTextState: MutableState<String>,
    chatRootDir: File,
    voiceRecorderState: MutableState<MediaRecorder?>,
    currentVoiceFileState: MutableState<File?>,
    isRecordingVoiceState: MutableState<Boolean>
) {
    val deviceAddr = getConnectedDeviceAddress(connectedDeviceAddressState) ?: return
    if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        setStatusText(statusTextState, localize(isHuState, "Engedélyezd a Mikrofont!", "Allow Microphone!"))
        return
    }
    try {
        val dir = getDeviceDir(chatRootDir, deviceAddr)
        val file = File(dir, "voice_${System.currentTimeMillis()}.m4a")
        // The MediaRecorder(Context) constructor exists from API 31. Older versions use the
        // no-argument constructor.
        val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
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
        setIsRecordingVoice(isRecordingVoiceState, true)
    } catch (e: Exception) {
        // On failure the recording flag is cleared, and no recorder or file is stored in state.
        setStatusText(statusTextState, localize(isHuState, "Hangfelvétel hiba: ${e.message}", "Voice record error: ${e.message}"))
        setIsRecordingVoice(isRecordingVoiceState, false)
    }
}
private fun stopAndSendVoiceRecording(
    connectedSocketState: MutableState<BluetoothSocket?>,
    currentVoiceFileState: MutableState<File?>,
    isRecordingVoiceState: MutableState<Boolean>,
    voiceRecorderState: MutableState<MediaRecorder?>,
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    connectedDeviceAddressState: MutableState<String?>,
    chatRootDir: File,
    sendLock: Any,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    mainExecutor: Executor
) {
    // The socket and file are captured first because the state holders for the recorder and file
    // are cleared below.
    val socket = getConnectedSocket(connectedSocketState)
    val voiceFile = getCurrentVoiceFile(currentVoiceFileState)
    setIsRecordingVoice(isRecordingVoiceState, false)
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
        appendMessage(ackedIds, messagesState, connectedDeviceAddressState, chatRootDir, BmsMessage(id = messageId, isMine = true, audioPath = voiceFile.absolutePath))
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
                runOnMain(mainExecutor) { setStatusText(statusTextState, localize(isHuState, "Hangüzenet küldési hiba: ${e.message}", "Voice send error: ${e.message}")) }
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
    ackedIds: SnapshotStateList<String>,
    messagesState: MutableState<List<BmsMessage>>,
    mainExecutor: Executor,
    isHuState: MutableState<Boolean>,
    statusTextState: MutableState<String>,
    uri: Uri
) {
    // A socket is required, but a missing device address falls back to "unknown_device". Reading
    // the image and sending it both happen off the caller's thread in sendImageUriTask.
    val socket = getConnectedSocket(connectedSocketState) ?: return
    val deviceAddr = getConnectedDeviceAddress(connectedDeviceAddressState) ?: "unknown_device"
    val msgId = UUID.randomUUID().toString()
    Thread { sendImageUriTask(context, uri, deviceAddr, msgId, socket, sendLock, chatRootDir, ackedIds, messagesState, connectedDeviceAddressState, mainExecutor, isHuState, statusTextState) }.start()
}

/*
 * Builds the label content and click handlers that the NativeBmsScreen composable attaches to its
 * buttons and device list. Screen state is read and written only through the MutableState
 * delegates the caller passes in. Label composables choose between a Hungarian and an English
 * wording through localize and isHuState. The scan and discoverable handlers check the
 * required permissions first and otherwise launch the permission request, so neither Bluetooth
 * action runs without them.
 */

// Click handlers and content lambdas of the NativeBmsScreen UI: the theme icon, the language toggle,
// the scan and discoverable controls, and the device list.
/**
 * Shows the first glyph when isDarkTheme is true and the second otherwise, so the icon follows
 * the theme flag.
 */
@Composable
internal fun themeIconText(isDarkTheme: Boolean, outlinedButtonScope: RowScope) {
    Text(text = if (isDarkTheme) "\u2600" else "\u263e")
}

/**
 * Passes the delegate and true to setShowLicenseDialog; the handler takes no other input,
 * so every click makes the same call.
 */
internal fun showLicenseOnClick(showLicenseDialogState: MutableState<Boolean>) {
    setShowLicenseDialog(showLicenseDialogState, true)
}

/**
 * Passes the negated flag to setIsHu, stores "hu" or "en" under the "lang" key,
 * then rebuilds the status text. apply() writes asynchronously, so the stored preference can
 * briefly lag the in-memory state.
 */
internal fun languageToggleOnClick(prefs: SharedPreferences, isHuState: MutableState<Boolean>, connectedDeviceNameState: MutableState<String?>, statusTextState: MutableState<String>) {
    setIsHu(isHuState, !getIsHu(isHuState))
    // The flag is read again after setIsHu, so the stored code and the status
    // text follow the value the delegate holds after that call, not before it.
    prefs.edit().putString("lang", if (getIsHu(isHuState)) "hu" else "en").apply()
    // A non-null connected name selects the connected wording, so with the name "Pixel" the
    // English argument is "Connected: Pixel". A null name selects the ready wording.
    setStatusText(statusTextState, if (getConnectedDeviceName(connectedDeviceNameState) != null) localize(isHuState, "Csatlakozva: " + getConnectedDeviceName(connectedDeviceNameState), "Connected: " + getConnectedDeviceName(connectedDeviceNameState)) else localize(isHuState, "K\u00e9szen \u00e1ll", "Ready"))
}

@Composable
internal fun languageToggleText(isHuState: MutableState<Boolean>, outlinedButtonScope: RowScope) {
    Text(text = if (getIsHu(isHuState)) "HU" else "EN")
}

/**
 * The long parameter list lets nativeBmsScreenStartListening receive the same chat directory,
 * executor, send lock and notification manager that deviceListContent hands to each row.
 */
internal fun scanOnClick(permissionLauncher: ManagedActivityResultLauncher<Array<String>, *>, requiredPermissions: Array<String>, context: Context, bluetoothAdapter: BluetoothAdapter?, isHuState: MutableState<Boolean>, statusTextState: MutableState<String>, serverThreadState: MutableState<Thread?>, mainExecutor: Executor, chatRootDir: File, connectedSocketState: MutableState<BluetoothSocket?>, connectedDeviceNameState: MutableState<String?>, connectedDeviceAddressState: MutableState<String?>, messagesState: MutableState<List<BmsMessage>>, peerNicknameState: MutableState<String?>, myNicknameState: MutableState<String>, sendLock: Any, isPeerTypingState: MutableState<Boolean>, notificationManager: NotificationManager, isAppForegroundState: MutableState<Boolean>, discoveredDevicesState: MutableState<List<BluetoothDevice>>) {
    if (hasPermissions(requiredPermissions, context)) {
        // Listening starts before scanning, and both run only when
        // hasPermissions returns true.
        nativeBmsScreenStartListening(bluetoothAdapter, isHuState, statusTextState, serverThreadState, context, mainExecutor, chatRootDir, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, sendLock, isPeerTypingState, notificationManager, isAppForegroundState)
        nativeBmsScreenStartScan(bluetoothAdapter, isHuState, statusTextState, discoveredDevicesState)
    } else {
        // Without permissions, this click starts no Bluetooth work and only requests
        // requiredPermissions.
        permissionLauncher.launch(requiredPermissions)
    }
}

@Composable
internal fun scanAndListenText(isHuState: MutableState<Boolean>, buttonScope: RowScope) {
    Text(text = localize(isHuState, "Keres\u00e9s & V\u00e1rakoz\u00e1s", "Scan & Listen"))
}

/**
 * Uses the system REQUEST_DISCOVERABLE intent with a duration extra of 300. Android reads this
 * value in seconds, so the device is discoverable for five minutes if the user accepts.
 */
internal fun discoverableOnClick(discoverableLauncher: ManagedActivityResultLauncher<Intent, *>, permissionLauncher: ManagedActivityResultLauncher<Array<String>, *>, requiredPermissions: Array<String>, context: Context) {
    if (hasPermissions(requiredPermissions, context)) {
        val intent = Intent("android.bluetooth.adapter.action.REQUEST_DISCOVERABLE")
        val intent1 = intent
        // intent1 is the same object as intent, so this extra travels with the intent launched
        // next.
        intent1.putExtra("android.bluetooth.adapter.extra.DISCOVERABLE_DURATION", 300)
        discoverableLauncher.launch(intent)
    } else {
        permissionLauncher.launch(requiredPermissions)
    }
}

@Composable
internal fun discoverableText(isHuState: MutableState<Boolean>, outlinedButtonScope: RowScope) {
    Text(text = localize(isHuState, "L\u00e1that\u00f3s\u00e1g", "Discoverable"))
}

/**
 * Reads the discovered list once through getDiscoveredDevices and builds one lazy item per
 * index. Because the key is null, rows are identified by position rather than by device.
 */
internal fun deviceListContent(discoveredDevicesState: MutableState<List<BluetoothDevice>>, bluetoothAdapter: BluetoothAdapter?, chatRootDir: File, mainExecutor: Executor, sendLock: Any, context: Context, notificationManager: NotificationManager, isHuState: MutableState<Boolean>, prefs: SharedPreferences, deviceHistoryToDeleteState: MutableState<BluetoothDevice?>, statusTextState: MutableState<String>, connectedSocketState: MutableState<BluetoothSocket?>, connectedDeviceNameState: MutableState<String?>, connectedDeviceAddressState: MutableState<String?>, messagesState: MutableState<List<BmsMessage>>, peerNicknameState: MutableState<String?>, myNicknameState: MutableState<String>, isPeerTypingState: MutableState<Boolean>, isAppForegroundState: MutableState<Boolean>, lazyColumn: LazyListScope) {
    val list = getDiscoveredDevices(discoveredDevicesState)
    val scope = lazyColumn
    // Every device row shares the same (null) content type
    val function: (BluetoothDevice) -> Any? = { null }
    // contentType and itemContent both index into the same captured list, so every index below
    // count is valid for them.
    scope.items(
        count = list.size,
        key = null,
        contentType = { index -> function(list[index]) },
        itemContent = { index ->
            deviceListItem(list[index], bluetoothAdapter, chatRootDir, mainExecutor, sendLock, context, notificationManager, isHuState, prefs, deviceHistoryToDeleteState, statusTextState, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, isPeerTypingState, isAppForegroundState)
        })
}

/**
 * One row of the device list: the contact nickname saved for the device, else its name or address.
 * A tap connects to the device, and a long press asks to delete its saved history.
 */
@Composable
internal fun deviceListItem(device: BluetoothDevice, bluetoothAdapter: BluetoothAdapter?, chatRootDir: File, mainExecutor: Executor, sendLock: Any, context: Context, notificationManager: NotificationManager, isHuState: MutableState<Boolean>, prefs: SharedPreferences, deviceHistoryToDeleteState: MutableState<BluetoothDevice?>, statusTextState: MutableState<String>, connectedSocketState: MutableState<BluetoothSocket?>, connectedDeviceNameState: MutableState<String?>, connectedDeviceAddressState: MutableState<String?>, messagesState: MutableState<List<BmsMessage>>, peerNicknameState: MutableState<String?>, myNicknameState: MutableState<String>, isPeerTypingState: MutableState<Boolean>, isAppForegroundState: MutableState<Boolean>) {
    val displayName = getLocalNickname(prefs, device.address).ifBlank { device.name ?: device.address }
    Text(
        text = displayName,
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(device.address) {
                detectTapGestures(
                    onTap = {
                        nativeBmsScreenConnectToDevice(bluetoothAdapter, isHuState, statusTextState, chatRootDir, context, connectedSocketState, connectedDeviceNameState, connectedDeviceAddressState, messagesState, peerNicknameState, myNicknameState, sendLock, isPeerTypingState, notificationManager, isAppForegroundState, mainExecutor, device)
                    },
                    onLongPress = { setDeviceHistoryToDelete(deviceHistoryToDeleteState, device) }
                )
            }
            .padding(vertical = 10.dp)
    )
}
/*
 * Holds the chat screen's private helpers: button actions, localized button labels and the builder
 * for the message list. None of them owns state; each works on MutableState holders passed in by
 * the caller, mostly through get and set helpers. Heavier work
 * (audio calls, voice recording, typing notices, text sending) is forwarded to other routines with
 * the same holders. The labels choose Hungarian or English text through localize and the
 * shared isHu flag. The same sendLock object is handed to every routine that is given the socket
 * for writing.
 */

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
    stopAudioCall(isInCall, audioRecordThread, audioTrack, connectedSocket, sendLock, true)
    BmsBackgroundService.stop(context)
    // With no socket the ?. skips close, and the holder is set to null on the next line either
    // way.
    getConnectedSocket(connectedSocket)?.close()
    setConnectedSocket(connectedSocket, null)
    setConnectedDeviceName(connectedDeviceName, null)
    setConnectedDeviceAddress(connectedDeviceAddress, null)
    // An empty list rather than null, so the message list builder afterwards adds zero items.
    setMessages(messages, emptyList())
    setIsPeerTyping(isPeerTyping, false)
    setStatusText(statusText, localize(isHu, "Kapcsolat bontva", "Disconnected"))
}

/**
 * The RowScope receiver means it can only be called inside a row scope, such as a button's
 * content.
 */
@Composable
private fun RowScope.NativeBmsScreenLeaveLabel(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "Kilép", "Leave"))
}

/**
 * Fixed localized text with 10 dp padding; it reads no call state, so the caller decides when it
 * is shown.
 */
@Composable
private fun NativeBmsScreenLiveCallBanner(isHu: MutableState<Boolean>) {
    Text(
        localize(isHu, "Élő Bluetooth hívás folyamatban (0 Ft)...", "Live Bluetooth call in progress (Free)..."),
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
    val safeMessages = getMessages(messages)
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
 * One row of the message list: the message's bubble, at the end for own messages and at the start
 * for received ones. A long press opens the message options.
 */
@Composable
private fun NativeBmsScreenMessageItem(
    messages: List<BmsMessage>,
    index: Int,
    messageToDelete: MutableState<BmsMessage?>,
    context: Context,
    mainExecutor: java.util.concurrent.Executor,
    isHu: MutableState<Boolean>,
    statusText: MutableState<String>,
    playingAudioId: MutableState<String?>,
    activeMediaPlayer: MutableState<MediaPlayer?>
) {
    val message = messages[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.isMine) Arrangement.End else Arrangement.Start
    ) {
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = if (message.isMine) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.pointerInput(message.id) {
                detectTapGestures(onLongPress = { setMessageToDelete(messageToDelete, message) })
            }
        ) {
            MessageBubbleContent(message, context, mainExecutor, isHu, statusText, playingAudioId, activeMediaPlayer).Content()
        }
    }
}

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
    Text(localize(isHu, "Kép", "Image"))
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
    Text(localize(isHu, "Videó", "Video"))
}

/**
 * Forwards every holder unchanged to stopAndSendVoiceRecording; named arguments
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
    stopAndSendVoiceRecording(
        connectedSocketState = connectedSocket,
        currentVoiceFileState = currentVoiceFile,
        isRecordingVoiceState = isRecordingVoice,
        voiceRecorderState = voiceRecorder,
        ackedIds = ackedIds,
        messagesState = messages,
        connectedDeviceAddressState = connectedDeviceAddress,
        chatRootDir = chatRootDir,
        sendLock = sendLock,
        isHuState = isHu,
        statusTextState = statusText,
        mainExecutor = mainExecutor
    )
}

@Composable
private fun RowScope.NativeBmsScreenSendVoiceLabel(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "⏹ Küldés", "⏹ Send"))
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
    startVoiceRecording(
        context = context,
        connectedDeviceAddressState = connectedDeviceAddress,
        isHuState = isHu,
        statusTextState = statusText,
        chatRootDir = chatRootDir,
        voiceRecorderState = voiceRecorder,
        currentVoiceFileState = currentVoiceFile,
        isRecordingVoiceState = isRecordingVoice
    )
}

@Composable
private fun RowScope.NativeBmsScreenVoiceLabel(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "🎙 Hang", "🎙 Voice"))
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
    setInputText(inputText, newText)

    val currentTime = System.currentTimeMillis()
    // Example: last notice at 10000 ms and a keystroke at 11200 ms gives 1200, not over 1500, so
    // nothing is sent; at 11600 ms it gives 1600, so a notice is sent and the time becomes 11600.
    if (newText.isNotEmpty() && currentTime - getLastTypingSentTime(lastTypingSentTime) > 1500L) {
        setLastTypingSentTime(lastTypingSentTime, currentTime)
        sendTypingPacket(connectedSocket, sendLock, true)
    } else if (newText.isEmpty()) {
        sendTypingPacket(connectedSocket, sendLock, false)
    }
}

@Composable
private fun NativeBmsScreenMessagePlaceholder(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "Üzenet...", "Message..."))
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
    sendTextMessage(
        connectedSocketState = connectedSocket,
        sendLock = sendLock,
        ackedIds = ackedIds,
        messagesState = messages,
        connectedDeviceAddressState = connectedDeviceAddress,
        chatRootDir = chatRootDir,
        isHuState = isHu,
        statusTextState = statusText,
        mainExecutor = mainExecutor,
        text = getInputText(inputText)
    )
    // Cleared once the call returns; nothing is read back from it, so the field is emptied
    // whatever the send outcome.
    setInputText(inputText, "")
}

@Composable
private fun RowScope.NativeBmsScreenSendLabel(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "Küld", "Send"))
}
