package com.zenreno.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONArray
import org.json.JSONObject

private fun getIsHu(isHu: MutableState<Boolean>): Boolean {
    return isHu.value
}

private fun setIsHu(isHu: MutableState<Boolean>, z: Boolean) {
    isHu.value = z
}

private fun getMyNickname(myNickname: MutableState<String>): String {
    return myNickname.value
}

private fun setMyNickname(myNickname: MutableState<String>, s: String) {
    myNickname.value = s
}

private fun getPeerNickname(peerNickname: MutableState<String>): String {
    return peerNickname.value
}

private fun setPeerNickname(peerNickname: MutableState<String>, s: String) {
    peerNickname.value = s
}

private fun getShowNicknameDialog(showNicknameDialog: MutableState<Boolean>): Boolean {
    return showNicknameDialog.value
}

private fun setShowNicknameDialog(showNicknameDialog: MutableState<Boolean>, z: Boolean) {
    showNicknameDialog.value = z
}

private fun getTempNicknameInput(tempNicknameInput: MutableState<String>): String {
    return tempNicknameInput.value
}

private fun setTempNicknameInput(tempNicknameInput: MutableState<String>, s: String) {
    tempNicknameInput.value = s
}

private fun getIsIncomingRinging(isIncomingRinging: MutableState<Boolean>): Boolean {
    return isIncomingRinging.value
}

private fun setIsIncomingRinging(isIncomingRinging: MutableState<Boolean>, z: Boolean) {
    isIncomingRinging.value = z
}

private fun getIsOutgoingRinging(isOutgoingRinging: MutableState<Boolean>): Boolean {
    return isOutgoingRinging.value
}

private fun setIsOutgoingRinging(isOutgoingRinging: MutableState<Boolean>, z: Boolean) {
    isOutgoingRinging.value = z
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

private fun setIsAppForeground(isAppForeground: MutableState<Boolean>, z: Boolean) {
    isAppForeground.value = z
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
            notificationManager.cancel(2002)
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
    val notification = NotificationCompat.Builder(context, "bms_incoming_messages")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(senderTitle)
        .setContentText(messagePreview)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_ALL)
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .build()
    notificationManager.notify(2002, notification)
}

private fun getStatusText(statusText: MutableState<String>): String {
    return statusText.value
}

private fun setStatusText(statusText: MutableState<String>, s: String) {
    statusText.value = s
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

private fun getConnectedDeviceName(connectedDeviceName: MutableState<String>): String {
    return connectedDeviceName.value
}

private fun setConnectedDeviceName(connectedDeviceName: MutableState<String>, s: String) {
    connectedDeviceName.value = s
}

private fun getConnectedDeviceAddress(connectedDeviceAddress: MutableState<String>): String {
    return connectedDeviceAddress.value
}

private fun setConnectedDeviceAddress(connectedDeviceAddress: MutableState<String>, s: String) {
    connectedDeviceAddress.value = s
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

private fun setInputText(inputText: MutableState<String>, s: String) {
    inputText.value = s
}

private fun getTransferProgress(transferProgress: MutableState<String>): String {
    return transferProgress.value
}

private fun setTransferProgress(transferProgress: MutableState<String>, s: String) {
    transferProgress.value = s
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

private fun setShowLicenseDialog(showLicenseDialog: MutableState<Boolean>, z: Boolean) {
    showLicenseDialog.value = z
}

private fun getIsPeerTyping(isPeerTyping: MutableState<Boolean>): Boolean {
    return isPeerTyping.value
}

private fun setIsPeerTyping(isPeerTyping: MutableState<Boolean>, z: Boolean) {
    isPeerTyping.value = z
}

private fun getLastTypingSentTime(lastTypingSentTime: MutableLongState): Long {
    return lastTypingSentTime.longValue
}

private fun setLastTypingSentTime(lastTypingSentTime: MutableLongState, l: Long) {
    lastTypingSentTime.longValue = l
}

private fun getIsRecordingVoice(isRecordingVoice: MutableState<Boolean>): Boolean {
    return isRecordingVoice.value
}

private fun setIsRecordingVoice(isRecordingVoice: MutableState<Boolean>, z: Boolean) {
    isRecordingVoice.value = z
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

private fun setPlayingAudioId(playingAudioId: MutableState<String?>, s: String?) {
    playingAudioId.value = s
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

private fun setIsInCall(isInCall: MutableState<Boolean>, z: Boolean) {
    isInCall.value = z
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
