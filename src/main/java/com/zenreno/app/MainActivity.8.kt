/*
 * Builds the pieces of two confirmation dialogs, one for deleting a single message and one for
 * wiping a device's saved chat history, plus the nickname button. Each dialog is driven by a
 * shared MutableState: a non-null messageToDelete or deviceHistoryToDelete means that dialog is
 * showing, and every action or cancel handler sets it back to null. All visible text goes through
 * tr, where isHu picks the Hungarian or English string.
 */
package com.zenreno.app

import android.bluetooth.BluetoothDevice
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

// Labels and button content of the message and device-history delete dialogs and the
// nickname button label, plus their click handlers.

@Composable
fun RowScope.deleteForEveryoneLabel(isHu: MutableState<Boolean>) {
    Text(text = tr(isHu, "🗑 Törlés mindenkinél", "🗑 Delete for everyone"), color = MaterialTheme.colorScheme.error)
}

/**
 * Removes the message by its id through removeMessageById, which also gets the connected device
 * address and chatRootDir, and only then sets messageToDelete to null to close the dialog.
 */
fun deleteMessageForEveryone(targetMsg: BmsMessage, messages: MutableState<List<BmsMessage>>, connectedDeviceAddress: MutableState<String>, chatRootDir: File, messageToDelete: MutableState<BmsMessage?>) {
    removeMessageById(messages, connectedDeviceAddress, chatRootDir, targetMsg.id)
    setMessageToDelete(messageToDelete, null)
}

@Composable
fun RowScope.deleteForMeLabel(isHu: MutableState<Boolean>) {
    Text(tr(isHu, "🗑 Törlés csak nálam", "🗑 Delete for me"))
}

@Composable
fun deleteMessageButton(messageToDelete: MutableState<BmsMessage?>, isHu: MutableState<Boolean>) {
    // Cancel only clears messageToDelete, so messages and stored files stay untouched.
    TextButton(onClick = { setMessageToDelete(messageToDelete, null) }) { Text(tr(isHu, "Mégse", "Cancel")) }
}

/**
 * Sets deviceHistoryToDelete to null, the same reset that the delete and cancel buttons do.
 */
fun clearDeviceHistoryToDelete(deviceHistoryToDelete: MutableState<BluetoothDevice?>) {
    setDeviceHistoryToDelete(deviceHistoryToDelete, null)
}

@Composable
fun deleteChatHistoryTitle(isHu: MutableState<Boolean>) {
    Text(tr(isHu, "Beszélgetés törlése", "Delete chat history"))
}

@Composable
fun deleteSavedHistoryText(targetDev: BluetoothDevice, isHu: MutableState<Boolean>) {
    // Falls back to the address when the device has no name, so the prompt never shows "null".
    Text(tr(isHu, "Törlöd a mentett előzményeket ehhez az eszközhöz: ${targetDev.name ?: targetDev.address}?", "Delete saved chat history for: ${targetDev.name ?: targetDev.address}?"))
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
    }) { Text(tr(isHu, "Törlés", "Delete")) }
}

@Composable
fun deleteHistoryCancelButton(deviceHistoryToDelete: MutableState<BluetoothDevice?>, isHu: MutableState<Boolean>) {
    TextButton(onClick = { setDeviceHistoryToDelete(deviceHistoryToDelete, null) }) { Text(tr(isHu, "Mégse", "Cancel")) }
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
    Text(text = if (!getMyNickname(myNickname).isBlank()) "👤 ${getMyNickname(myNickname)}" else tr(isHu, "👤 Becenév", "👤 Nickname"))
}
