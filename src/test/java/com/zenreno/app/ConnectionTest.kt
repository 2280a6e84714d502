/*
 * Tests how the app finds, connects to, remembers and leaves devices. Some tests answer the
 * permission request by hand, and others use the base class's connect(). Chat history is stored
 * per device in a folder named after the address with underscores, and contact nicknames are
 * stored in preferences under "nick_" followed by the address. Text arrives as frame 1 with the
 * payload "id|text".
 */
package com.zenreno.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice

class ConnectionTest : BmsTestBase() {
    /**
     * The activity's shadow records permission requests and started activities and services, which
     * the tests read back.
     */
    private val activity get() = shadowOf(rule.activity)
    private val historyFile get() = File(chatRoot, "00_11_22_33_44_55/messages.json")

    /**
     * Robolectric only records a permission request, so this replays the last one into the
     * activity's callback with every permission set to the given answer.
     */
    private fun answerPermissions(granted: Boolean) {
        val request = activity.lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        }
    }

    @Test
    fun scanAndListenAsksForPermissionsThenListsBondedAndFoundDevicesOnce() {
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device()))
        click("Scan & Listen")
        assertTrue(activity.lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.BLUETOOTH_SCAN))
        // The permissions are granted before the answer is replayed, so that the app's own
        // permission checks pass too.
        grant()
        answerPermissions(granted = true)
        waitFor("Pixel")
        val found = Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Tab"))
        // The same device is broadcast twice, and exactly one "Tab" node must be listed.
        repeat(2) { rule.activity.sendBroadcast(found) }
        waitFor("Tab")
        assertEquals(1, rule.onAllNodes(hasText("Tab")).fetchSemanticsNodes().size)
        // Listening starts as well as scanning, which the server socket recorded by the shadow
        // adapter shows.
        waitUntil { ListeningBluetoothAdapter.serverSocket != null }
    }

    @Test
    fun scanAndListenNeedsBluetoothOnAndGrantedPermissions() {
        click("Scan & Listen")
        // The first attempt is denied. The second attempt has the permissions but Bluetooth is
        // still off, and neither attempt opens a server socket.
        answerPermissions(granted = false)
        waitFor("Status: Permissions denied!")
        grant()
        click("Scan & Listen")
        waitFor("Status: Turn on Bluetooth!")
        assertNull(ListeningBluetoothAdapter.serverSocket)
    }

    @Test
    fun discoverableAsksForFiveMinutes() {
        grant()
        click("Discoverable")
        val intent = activity.nextStartedActivityForResult.intent
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, intent.action)
        // The app must ask for 300 seconds, that is five minutes, of discoverability.
        assertEquals(300, intent.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0))
    }

    @Test
    fun tappingADeviceConnectsLoadsItsHistoryAndStartsTheService() {
        historyFile.parentFile!!.mkdirs()
        // A saved history in the JSON shape that the app reads, with one message from the peer.
        historyFile.writeText("""[{"id":"m1","isMine":false,"timestamp":"09:15","text":"earlier"}]""")
        connect()
        node("✎ Pixel").assertExists()
        node("earlier").assertExists()
        // The first service started is the background service.
        assertEquals(BmsBackgroundService::class.java.name, shadowOf(rule.activity.application).nextStartedService.component!!.className)
    }

    @Test
    fun connectFallsBackToChannelOneAndSaysWhyItFailed() {
        // This closes, before the app uses it, the socket that this device hands out. connect()
        // must still reach Connected after that.
        device().createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
        connect()
        click("Leave")
        // With Bluetooth off the next tap fails, and the status must carry the message of the
        // failure.
        shadowOf(adapter).setEnabled(false)
        click("Pixel")
        waitFor("Status: Connection failed: socket closed")
    }

    @Test
    fun listenerAcceptsAnIncomingConnection() {
        grant()
        shadowOf(adapter).setEnabled(true)
        click("Scan & Listen")
        waitUntil { ListeningBluetoothAdapter.serverSocket != null }
        // deviceConnected returns the socket that the app's accept receives for this device.
        val socket = shadowOf(ListeningBluetoothAdapter.serverSocket).deviceConnected(device("66:77:88:99:AA:BB", "Tab"))
        waitFor("Status: Connected: Tab")
        Peer(socket).also { peer = it }.send(1, "x1|hi from Tab".toByteArray())
        waitFor("hi from Tab")
    }

    @Test
    fun chatIsSavedPerDeviceAndShownOnReconnecting() {
        connect().send(1, "m1|hello".toByteArray())
        waitFor("hello")
        // A message that is received is written to the device's history file at once.
        assertTrue(historyFile.readText().contains("hello"))
        click("Leave")
        // After resetting the cached sockets, tapping the device reconnects it and loads the saved
        // message again.
        ShadowBluetoothDevice.reset()
        click("Pixel")
        waitFor("hello")
    }

    @Test
    fun longPressOnADeviceDeletesItsSavedHistory() {
        historyFile.parentFile!!.mkdirs()
        historyFile.writeText("[]")
        grant()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device()))
        click("Scan & Listen")
        waitFor("Pixel")
        node("Pixel").performTouchInput { longClick() }
        node("Delete the chat history with Pixel?").assertExists()
        click("Delete")
        // Deleting removes the whole device folder, not only the messages file.
        assertFalse(historyFile.parentFile!!.exists())
    }

    @Test
    fun contactNicknameIsSavedPerAddressAndShownInCardAndList() {
        connect()
        click("✎ Pixel")
        rule.onNode(hasSetTextAction() and hasText("Enter contact name...")).performTextReplacement("Mom")
        click("Save")
        node("✎ Mom (Pixel)").assertExists()
        // The nickname is stored under the address with its colons, unlike the folder name, which
        // uses underscores.
        assertEquals("Mom", prefs.getString("nick_00:11:22:33:44:55", null))
        click("Leave")
        node("Mom").assertExists()
    }

    @Test
    fun blankContactNicknameRemovesIt() {
        connect()
        prefs.edit().putString("nick_00:11:22:33:44:55", "Mom").commit()
        click("Rename")
        // A name that is only whitespace counts as blank, so the stored key is removed and not
        // saved as empty.
        rule.onNode(hasSetTextAction() and hasText("Enter contact name...")).performTextReplacement(" ")
        click("Save")
        assertFalse(prefs.contains("nick_00:11:22:33:44:55"))
        node("✎ Pixel").assertExists()
    }

    @Test
    fun leaveClosesTheConnectionAndClearsTheChat() {
        val socket = device().createRfcommSocketToServiceRecord(UUID.randomUUID())
        connect().send(1, "m1|hello".toByteArray())
        waitFor("hello")
        click("Leave")
        node("Status: Disconnected").assertExists()
        node("Select a device (long press to delete history):").assertExists()
        // This is the same shadow socket that the app connected with, so this shows that Leave
        // closed it.
        assertFalse(socket.isConnected)
        assertEquals(BmsBackgroundService::class.java.name, shadowOf(rule.activity.application).nextStoppedService.component!!.className)
        peer!!.hangUp() // the read that closing the socket ends on a phone
        // The app's read ends after Leave and stops the service a second time, but the status must
        // stay Disconnected instead of turning to Connection lost.
        waitUntil { shadowOf(rule.activity.application).nextStoppedService != null }
        node("Status: Disconnected").assertExists()
    }

    @Test
    fun peerDroppingSaysConnectionLost() {
        // The peer closing its end must bring back the device list along with the lost-connection
        // status.
        connect().hangUp()
        waitFor("Status: Connection lost")
        node("Scan & Listen").assertExists()
    }
}
