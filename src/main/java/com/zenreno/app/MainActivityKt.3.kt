/*
 * Builds the label content and click handlers that the NativeBmsScreen composable attaches to its
 * buttons and device list. Screen state is read and written only through the MutableState
 * delegates the caller passes in. Label composables choose between a Hungarian and an English
 * wording through NativeBmsScreenTr and isHuDelegate. The scan and discoverable handlers check the
 * required permissions first and otherwise launch the permission request, so neither Bluetooth
 * action runs without them.
 */
package com.zenreno.app

import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.Executor

// Click handlers and content lambdas of the NativeBmsScreen UI: the theme icon, the language toggle,
// the scan and discoverable controls, and the device list.
object MainActivityKt {

    /**
     * Shows the first glyph when isDarkTheme is true and the second otherwise, so the icon follows
     * the theme flag.
     */
    @Composable
    internal fun themeIconText(isDarkTheme: Boolean, outlinedButtonScope: RowScope) {
        Text(text = if (isDarkTheme) "\u2600" else "\u263e")
    }

    /**
     * Passes the delegate and true to NativeBmsScreenLambda74; the handler takes no other input,
     * so every click makes the same call.
     */
    internal fun showLicenseOnClick(showLicenseDialogDelegate: MutableState<Boolean>) {
        NativeBmsScreenLambda74(showLicenseDialogDelegate, true)
    }

    /**
     * Passes the negated flag to NativeBmsScreenLambda7, stores "hu" or "en" under the "lang" key,
     * then rebuilds the status text. apply() writes asynchronously, so the stored preference can
     * briefly lag the in-memory state.
     */
    internal fun languageToggleOnClick(prefs: SharedPreferences, isHuDelegate: MutableState<Boolean>, connectedDeviceNameDelegate: MutableState<String?>, statusTextDelegate: MutableState<String>) {
        NativeBmsScreenLambda7(isHuDelegate, !NativeBmsScreenLambda6(isHuDelegate))
        // The flag is read again after NativeBmsScreenLambda7, so the stored code and the status
        // text follow the value the delegate holds after that call, not before it.
        prefs.edit().putString("lang", if (NativeBmsScreenLambda6(isHuDelegate)) "hu" else "en").apply()
        // A non-null connected name selects the connected wording, so with the name "Pixel" the
        // English argument is "Connected: Pixel". A null name selects the ready wording.
        NativeBmsScreenLambda41(statusTextDelegate, if (NativeBmsScreenLambda49(connectedDeviceNameDelegate) != null) NativeBmsScreenTr(isHuDelegate, "Csatlakozva: " + NativeBmsScreenLambda49(connectedDeviceNameDelegate), "Connected: " + NativeBmsScreenLambda49(connectedDeviceNameDelegate)) else NativeBmsScreenTr(isHuDelegate, "K\u00e9szen \u00e1ll", "Ready"))
    }

    @Composable
    internal fun languageToggleText(isHuDelegate: MutableState<Boolean>, outlinedButtonScope: RowScope) {
        Text(text = if (NativeBmsScreenLambda6(isHuDelegate)) "HU" else "EN")
    }

    /**
     * The long parameter list lets NativeBmsScreenStartListening receive the same chat directory,
     * executor, send lock and notification manager that deviceListContent hands to each row.
     */
    internal fun scanOnClick(permissionLauncher: ManagedActivityResultLauncher<Array<String>, *>, requiredPermissions: Array<String>, context: Context, bluetoothAdapter: BluetoothAdapter, isHuDelegate: MutableState<Boolean>, statusTextDelegate: MutableState<String>, serverThreadDelegate: MutableState<Any?>, mainExecutor: Executor, chatRootDir: File, connectedSocketDelegate: MutableState<Any?>, connectedDeviceNameDelegate: MutableState<String?>, connectedDeviceAddressDelegate: MutableState<Any?>, messagesDelegate: MutableState<Any?>, peerNicknameDelegate: MutableState<Any?>, myNicknameDelegate: MutableState<Any?>, sendLock: Any, isPeerTypingDelegate: MutableState<Any?>, notificationManager: NotificationManager, isAppForegroundDelegate: MutableState<Any?>, discoveredDevicesDelegate: MutableState<List<BluetoothDevice>>) {
        if (NativeBmsScreenHasPermissions(requiredPermissions, context)) {
            // Listening starts before scanning, and both run only when
            // NativeBmsScreenHasPermissions returns true.
            NativeBmsScreenStartListening(bluetoothAdapter, isHuDelegate, statusTextDelegate, serverThreadDelegate, context, mainExecutor, chatRootDir, connectedSocketDelegate, connectedDeviceNameDelegate, connectedDeviceAddressDelegate, messagesDelegate, peerNicknameDelegate, myNicknameDelegate, sendLock, isPeerTypingDelegate, notificationManager, isAppForegroundDelegate)
            NativeBmsScreenStartScan(bluetoothAdapter, isHuDelegate, statusTextDelegate, discoveredDevicesDelegate)
        } else {
            // Without permissions, this click starts no Bluetooth work and only requests
            // requiredPermissions.
            permissionLauncher.launch(requiredPermissions)
        }
    }

    @Composable
    internal fun scanAndListenText(isHuDelegate: MutableState<Boolean>, buttonScope: RowScope) {
        Text(text = NativeBmsScreenTr(isHuDelegate, "Keres\u00e9s & V\u00e1rakoz\u00e1s", "Scan & Listen"))
    }

    /**
     * Uses the system REQUEST_DISCOVERABLE intent with a duration extra of 300. Android reads this
     * value in seconds, so the device is discoverable for five minutes if the user accepts.
     */
    internal fun discoverableOnClick(discoverableLauncher: ManagedActivityResultLauncher<Intent, *>, permissionLauncher: ManagedActivityResultLauncher<Array<String>, *>, requiredPermissions: Array<String>, context: Context) {
        if (NativeBmsScreenHasPermissions(requiredPermissions, context)) {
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
    internal fun discoverableText(isHuDelegate: MutableState<Boolean>, outlinedButtonScope: RowScope) {
        Text(text = NativeBmsScreenTr(isHuDelegate, "L\u00e1that\u00f3s\u00e1g", "Discoverable"))
    }

    /**
     * Reads the discovered list once through NativeBmsScreenLambda43 and builds one lazy item per
     * index. Because the key is null, rows are identified by position rather than by device.
     */
    internal fun deviceListContent(discoveredDevicesDelegate: MutableState<List<BluetoothDevice>>, bluetoothAdapter: BluetoothAdapter, chatRootDir: File, mainExecutor: Executor, sendLock: Any, context: Context, notificationManager: NotificationManager, isHuDelegate: MutableState<Boolean>, prefs: SharedPreferences, deviceHistoryToDeleteDelegate: MutableState<Any?>, statusTextDelegate: MutableState<String>, connectedSocketDelegate: MutableState<Any?>, connectedDeviceNameDelegate: MutableState<String?>, connectedDeviceAddressDelegate: MutableState<Any?>, messagesDelegate: MutableState<Any?>, peerNicknameDelegate: MutableState<Any?>, myNicknameDelegate: MutableState<Any?>, isPeerTypingDelegate: MutableState<Any?>, isAppForegroundDelegate: MutableState<Any?>, lazyColumn: LazyListScope) {
        val list = NativeBmsScreenLambda43(discoveredDevicesDelegate)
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
                deviceListItem(list[index], bluetoothAdapter, chatRootDir, mainExecutor, sendLock, context, notificationManager, isHuDelegate, prefs, deviceHistoryToDeleteDelegate, statusTextDelegate, connectedSocketDelegate, connectedDeviceNameDelegate, connectedDeviceAddressDelegate, messagesDelegate, peerNicknameDelegate, myNicknameDelegate, isPeerTypingDelegate, isAppForegroundDelegate)
            })
    }
}
