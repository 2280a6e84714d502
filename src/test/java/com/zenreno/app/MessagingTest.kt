/*
 * Checks the chat screen's messaging features against a peer from connect(). The peer exchanges
 * frames keyed by a number: 1 for "id|text" messages, 9 for acknowledgements, 7 for the typing
 * flag, 6 for deletions and 8 for voice notes. Each test drives the screen, then checks the peer's
 * frames, the visible text or the stored messages.json. MediaStoreProvider receives saved media so
 * the test can check what a save wrote.
 */
package com.zenreno.app

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MessagingTest : BmsTestBase() {
    /**
     * A getter, so each read builds the path from chatRoot afresh; history for the connected peer
     * is stored here as JSON.
     */
    private val historyFile get() = File(chatRoot, "00_11_22_33_44_55/messages.json")
    /**
     * Replaces the whole field content rather than appending, so type("he") after type("h") leaves
     * "he".
     */
    private fun type(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun send(text: String) { type(text); click("Send") }
    /**
     * A long press on a message opens its options dialog.
     */
    private fun options(text: String) = node(text).performTouchInput { longClick() }

    @Test
    fun textIsSentWithItsTimeAndAReceivedOneIsAcknowledged() {
        val peer = connect()
        send("hello")
        waitFor("hello")
        // The hourglass after the send time marks the message as not yet acknowledged.
        node(BmsExtensions.currentTime() + " ⏳").assertExists()
        // The text frame carries "id|text"; the id is kept so the test can acknowledge it later.
        val (id, text) = String(peer.next(1)).split("|")
        assertEquals("hello", text)
        // After a send the input field must be empty.
        rule.onNode(hasSetTextAction()).assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("")))
        peer.send(1, "p1|hi there".toByteArray())
        waitFor("hi there")
        // Receiving "p1|hi there" makes the app acknowledge with the bare id "p1" on frame 9.
        assertEquals("p1", String(peer.next(9)))
        // Echoing our own id back turns the hourglass into a tick and stores delivered as true.
        peer.send(9, id.toByteArray())
        waitFor(BmsExtensions.currentTime() + " ✓")
        assertTrue(historyFile.readText().contains("\"delivered\":true"))
    }

    @Test
    fun blankTextSendsNothing() {
        val peer = connect()
        send("   ")
        // Waits long enough for any frame to go out, so that its absence is meaningful.
        Thread.sleep(300)
        assertFalse(peer.types().contains(1))
    }

    @Test
    fun acknowledgementBeforeTheMessageStillMarksIt() {
        val peer = connect()
        // The acknowledgement arrives before its message, so the app must keep the id until "p2"
        // turns up.
        peer.send(9, "p2".toByteArray())
        peer.send(1, "p2|late".toByteArray())
        waitFor("late")
        // A received message is stored with an empty timestamp and is already marked delivered.
        assertTrue(historyFile.readText().contains("""{"id":"p2","isMine":false,"timestamp":"","delivered":true"""))
    }

    @Test
    fun typingIsSentAtMostEveryOneAndAHalfSecondsAndShownFromThePeer() {
        val peer = connect()
        type("h")
        // The first keystroke sends frame 7 with the byte 1.
        assertEquals(1, peer.next(7)[0].toInt())
        type("he")
        // Only 300 ms after the last typing frame, so no second one may be sent.
        Thread.sleep(300)
        assertFalse(peer.types().contains(7))
        // The 300 ms and 1300 ms sleeps add up to 1.6 s, past the 1.5 s gap, so "hel" sends a new
        // typing frame.
        Thread.sleep(1300)
        type("hel")
        assertEquals(1, peer.next(7)[0].toInt())
        // Clearing the field sends 0 at once, even inside the 1.5 s gap.
        type("")
        assertEquals(0, peer.next(7)[0].toInt())
        peer.send(7, byteArrayOf(1))
        waitFor("Typing...")
        // A message from the peer clears their typing indicator.
        peer.send(1, "p3|done".toByteArray())
        waitGone("Typing...")
    }

    @Test
    fun optionsCopyTheText() {
        connect()
        send("copy me")
        waitFor("copy me")
        options("copy me")
        node("Message options").assertExists()
        click("📋 Copy text")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copy me", clipboard.primaryClip!!.getItemAt(0).text)
        node("Status: Text copied to clipboard").assertExists()
    }

    @Test
    fun optionsSaveAReceivedVoiceNoteToPublicStorage() {
        // Registers the provider under the MediaStore authority, so the save writes into it.
        val media = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        connect().sendWithId(8, "v1", ByteArray(800) { 7 })
        waitFor("▶ Voice message")
        // The voice note row is found by its time text.
        options(BmsExtensions.currentTime())
        click("💾 Save to device")
        waitFor("Status: Saved to Gallery / Downloads!")
        // One insert with the MP4 audio type; the provider returned ".../1", so the bytes land in
        // saved_1.
        assertEquals("audio/mp4", media.values.single().getAsString(MediaStore.MediaColumns.MIME_TYPE))
        assertEquals(800L, File(context.cacheDir, "saved_1").length())
    }

    @Test
    fun deleteForEveryoneTellsThePeerAndDeleteForMeDoesNot() {
        val peer = connect()
        send("first")
        send("second")
        waitFor("second")
        // next(1) yields the first text frame, which belongs to "first".
        val firstId = String(peer.next(1)).substringBefore("|")
        options("first")
        click("🗑 Delete for everyone")
        waitGone("first")
        // Deleting for everyone sends the message id on frame 6.
        assertEquals(firstId, String(peer.next(6)))
        options("second")
        click("🗑 Delete for me")
        waitGone("second")
        Thread.sleep(300)
        assertFalse(peer.types().contains(6))
        // Deleting for me also removes the message from stored history.
        assertFalse(historyFile.readText().contains("second"))
    }

    @Test
    fun receivedDeleteRemovesTheMessage() {
        val peer = connect()
        peer.send(1, "p4|oops".toByteArray())
        waitFor("oops")
        // A frame 6 carrying "p4" deletes the matching received message.
        peer.send(6, "p4".toByteArray())
        waitGone("oops")
        assertFalse(historyFile.readText().contains("oops"))
    }

    @Test
    fun incomingMessageNotifiesOnlyInTheBackground() {
        val peer = connect()
        val notifications = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        peer.send(1, "p5|seen".toByteArray())
        waitFor("seen")
        assertTrue(notifications.allNotifications.isEmpty())
        // Moving to CREATED puts the activity in the background, where incoming messages must
        // notify.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        peer.send(1, "p6|while away".toByteArray())
        waitUntil { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("bms_incoming_messages", notification.channelId)
        assertEquals("while away", notification.extras.getString("android.text"))
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Coming back to the foreground clears the notification.
        waitUntil { notifications.allNotifications.isEmpty() }
    }
}

/** Stands in for the phone's MediaStore: each inserted item is a file in the cache folder. */
class MediaStoreProvider : ContentProvider() {
    /**
     * Holds every inserted set of values in order; the list size gives each inserted item its
     * number.
     */
    val values = mutableListOf<ContentValues>()
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        this.values += values!!
        return Uri.withAppendedPath(uri, "${this.values.size}")
    }
    /**
     * Uses the number at the end of the insert URI as the file name; MODE_CREATE lets a write
     * create the file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File(context!!.cacheDir, "saved_${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
    /**
     * The save path does not use query, type, update or delete.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
}
