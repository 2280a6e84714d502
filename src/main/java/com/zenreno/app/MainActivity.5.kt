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
package com.zenreno.app

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import androidx.activity.result.ActivityResult
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executor

/**
 * The listening server record and the outgoing socket both use this same UUID, so two peers can
 * only find each other's service if they share it.
 */
private val BMS_UUID: UUID = UUID.fromString("fa87c0d0-afac-11de-8a39-0800200c9a66")

// Applies a freshly established connection to the screen state and announces it.
fun nativeBmsScreenOnDeviceConnectedLambda166(
    socket: BluetoothSocket, name: String, address: String,
    loaded: List<BmsMessage>,
    context: Context, connectedSocket: MutableState<BluetoothSocket?>,
    connectedDeviceName: MutableState<String>, connectedDeviceAddress: MutableState<String>,
    messages: MutableState<List<BmsMessage>>, peerNickname: MutableState<String?>,
    myNickname: MutableState<String>, sendLock: Any,
    isPeerTyping: MutableState<Boolean>, isHu: MutableState<Boolean>,
    statusText: MutableState<String>, notificationManager: NotificationManager, isAppForeground: MutableState<Boolean>
) {
    // The socket is stored first because the nickname send below reads it from connectedSocket,
    // not from the socket parameter.
    nativeBmsScreenLambda47(connectedSocket, socket)
    nativeBmsScreenLambda50(connectedDeviceName, name)
    nativeBmsScreenLambda53(connectedDeviceAddress, address)
    nativeBmsScreenLambda59(messages, loaded)
    // The peer nickname is cleared so the previous partner's name does not carry over to the new
    // peer.
    nativeBmsScreenLambda13(peerNickname, null)
    // The own nickname is sent only when it is not blank, so an empty name never reaches the peer.
    if (nativeBmsScreenLambda9(myNickname).isNotBlank()) {
        nativeBmsScreenSendNicknamePacket( connectedSocket, sendLock, nativeBmsScreenLambda9(myNickname))
    }
    // The typing indicator is cleared because no typing state has arrived from the new peer yet.
    nativeBmsScreenLambda77(isPeerTyping, false)
    // The same localized text feeds the status line, the background service and the notification,
    // so all three show the same connection message.
    val connText = nativeBmsScreenTr(isHu, "Csatlakozva: $name", "Connected: $name")
    nativeBmsScreenLambda41(statusText, connText)
    BmsBackgroundService.start(context, connText)
    nativeBmsScreenShowIncomingNotification(context, notificationManager, isAppForeground, "BMS", connText)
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
    connectedDeviceName: MutableState<String>,
    connectedDeviceAddress: MutableState<String>,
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
        nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Kapcsold be a Bluetooth-t!", "Turn on Bluetooth!"))
        return
    }
    // Any earlier listening thread is interrupted before a new one replaces it.
    nativeBmsScreenLambda55(serverThread)?.interrupt()
    val thread = Thread {
        try {
            val serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord( "BMS_Service", BMS_UUID)
            nativeBmsScreenRunOnMain(mainExecutor) { nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Várakozás bejövő kapcsolatra...", "Waiting for incoming connection...")); BmsBackgroundService.start(context, nativeBmsScreenTr(isHu, "Várakozás bejövő kapcsolatra...", "Waiting for incoming connection...")) }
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
            if (!Thread.currentThread().isInterrupted) nativeBmsScreenRunOnMain(mainExecutor) { nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Szerver leállt: ${e.message}", "Server stopped: ${e.message}")) }
        }
    }
    // The thread is stored before it starts so the next call to this function can find and
    // interrupt it.
    nativeBmsScreenLambda56(serverThread, thread)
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
    connectedDeviceName: MutableState<String>,
    connectedDeviceAddress: MutableState<String>,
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
    nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Csatlakozás ehhez: $name...", "Connecting to: $name..."))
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
                nativeBmsScreenRunOnMain(mainExecutor) { nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Sikertelen csatlakozás: ${e2.message ?: e.message}", "Connection failed: ${e2.message ?: e.message}")) }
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
        nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Kapcsold be a Bluetooth-t!", "Turn on Bluetooth!"))
        return
    }
    // Bonded devices are placed first so paired peers appear even if they are not advertising; a
    // null set becomes an empty list.
    nativeBmsScreenLambda44(discoveredDevices, bluetoothAdapter.bondedDevices?.toList() ?: emptyList())
    // A scan that is already running is cancelled before a new one starts.
    if (bluetoothAdapter.isDiscovering) bluetoothAdapter.cancelDiscovery()
    bluetoothAdapter.startDiscovery()
    nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Közeli Bluetooth eszközök keresése...", "Scanning for nearby Bluetooth devices..."))
}

// Registers the device discovery receiver; the returned result releases it and the call resources.
@SuppressLint("MissingPermission")
fun DisposableEffectScope.nativeBmsScreenLambda174Lambda173(context: Context, discoveredDevices: MutableState<List<BluetoothDevice>>, isInCall: MutableState<Boolean>, audioRecordThread: MutableState<Thread?>, audioTrack: MutableState<Any?>, connectedSocket: MutableState<BluetoothSocket?>, sendLock: Any, activeMediaPlayer: MutableState<android.media.MediaPlayer?>, voiceRecorder: MutableState<VoiceRecorderHelper?>, serverThread: MutableState<Thread?>): DisposableEffectResult {
    // The receiver is created around discoveredDevices so found devices are written into that list
    // while the effect is active.
    val r = deviceFoundReceiver(discoveredDevices)
    context.registerReceiver(r, IntentFilter(BluetoothDevice.ACTION_FOUND))
    return onDisposeEffect(
        context, r, isInCall,
        audioRecordThread, audioTrack,
        connectedSocket, sendLock,
        activeMediaPlayer, voiceRecorder, serverThread
    )
}

/**
 * Handles the permission request result by starting both the listener and the scan.
 */
fun nativeBmsScreenLambda177Lambda176(
    bluetoothAdapter: BluetoothAdapter?,
    isHu: MutableState<Boolean>, statusText: MutableState<String>,
    serverThread: MutableState<Thread?>, context: Context, mainExecutor: Executor,
    chatRootDir: File, connectedSocket: MutableState<BluetoothSocket?>,
    connectedDeviceName: MutableState<String>, connectedDeviceAddress: MutableState<String>,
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
    } else nativeBmsScreenLambda41(statusText, nativeBmsScreenTr(isHu, "Engedélyek megtagadva!", "Permissions denied!"))
}

/**
 * The activity result is ignored.
 */
fun nativeBmsScreenLambda179Lambda178(result: ActivityResult) {}

/**
 * Passes false so the nickname dialog closes.
 */
fun nativeBmsScreenLambda181Lambda180(showNicknameDialog: MutableState<Boolean>)
    { nativeBmsScreenLambda16(showNicknameDialog, false) }

/**
 * Title of the contact nickname dialog in the chosen language.
 */
@Composable
fun nativeBmsScreenLambda191(isHu: MutableState<Boolean>)
    { Text(nativeBmsScreenTr(isHu, "Partner beceneve", "Contact nickname")) }

/**
 * A single-line field bound to tempNicknameInput: each edit writes directly to the state, and the
 * field reads it back through nativeBmsScreenLambda18.
 */
@Composable
fun nativeBmsScreenLambda195(tempNicknameInput: MutableState<String>, isHu: MutableState<Boolean>)
    { OutlinedTextField( value = nativeBmsScreenLambda18(tempNicknameInput), onValueChange = { tempNicknameInput.value = it }, singleLine = true, placeholder = { Text(nativeBmsScreenTr(isHu, "Pl.: Anya, Apa stb.", "e.g., Mom, Dad, etc.")) }
    )
}
