/*
 * Builds the composable pieces of two dialogs: a nickname editor and an about-and-license box. All
 * state lives in MutableState holders passed in from the caller and is read and written only
 * through the get/set helper functions, so these composables keep no state of their own. Every
 * label passes through tr, which picks the Hungarian or English text from isHu. Saving writes to
 * SharedPreferences, updates the peer nickname and device list, and then hides the dialog, while
 * cancel and dismiss only clear a visibility flag.
 */
package com.zenreno.app

import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Dialog buttons, the nickname and license texts, and the license body of the native BMS screen.
// They use these members declared elsewhere in the file:
// fun setLocalNickname(prefs: SharedPreferences, address: String, nick: String)
// fun setTempNicknameInput(tempNicknameInput: MutableState<String>, value: String)
// fun setPeerNickname(peerNickname: MutableState<String?>, value: String?)
// fun setShowNicknameDialog(showNicknameDialog: MutableState<Boolean>, value: Boolean)
// fun getTempNicknameInput(tempNicknameInput: MutableState<String>): String
// fun tr(isHu: MutableState<Boolean>, hu: String, en: String): String
// fun getDiscoveredDevices(discoveredDevices: MutableState<List<BluetoothDevice>>): List<BluetoothDevice>
// fun setDiscoveredDevices(discoveredDevices: MutableState<List<BluetoothDevice>>, value: List<BluetoothDevice>)
// fun getConnectedDeviceAddress(connectedDeviceAddress: MutableState<String>): String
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
    Text(tr(isHu, "Írd be a partner nevét...", "Enter contact name..."))
}

@Composable
fun nicknameSaveButton(
    prefs: SharedPreferences,
    connectedDeviceAddress: MutableState<String>,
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
    }) { Text(tr(isHu, "Mentés", "Save")) }
}

@Composable
fun nicknameCancelButton(showNicknameDialog: MutableState<Boolean>, isHu: MutableState<Boolean>) {
    // Only hides the dialog. The typed text stays in tempNicknameInput, and the stored nickname is
    // left as it was.
    TextButton(onClick = { setShowNicknameDialog(showNicknameDialog, false) }) {
        Text(tr(isHu, "Mégse", "Cancel"))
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
        Text(tr(isHu, "Rendben", "OK"))
    }
}

@Composable
fun aboutLicenseTitle(isHu: MutableState<Boolean>) {
    Text(tr(isHu, "Névjegy és Licenc", "About & License"))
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
