/*
 * Tests the voice-call flow against a Peer. Call signals travel in frame 4 as 1 to ring, 2 to
 * accept and 0 to end or decline, and audio travels in frame 3. Each test installs a fake
 * microphone source and a speaker listener, so that the tests can check the AudioRecord and
 * AudioTrack that the app creates and then releases. callAccepted brings a call up and waits for
 * two-way audio, and assertEnded checks that the call UI and both audio objects are gone.
 */
package com.zenreno.app

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioRecord
import android.media.AudioTrack
import androidx.compose.ui.test.assertIsDisplayed
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.locks.LockSupport
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Issue 8: voice calls. The microphone says [micChunks] chunks of 7s, then stays silent (reads 0), so no
 * call frame is cut in half when a hang-up interrupts the recorder (the shadow socket is a pipe whose
 * blocked writes an interrupt aborts). The speaker's writes are collected in [played].
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CallTest : BmsTestBase() {
    @Volatile private var micChunks = 0
    private val recorders = CopyOnWriteArrayList<AudioRecord>()
    private val played = CopyOnWriteArrayList<Pair<AudioTrack, ByteArray>>()
    /**
     * The listener receives every write of every AudioTrack and tags each write with its track, so
     * a test can find the call's track.
     */
    private val speaker = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ -> played += track to data }
    private val banner = "🔊 Call in progress"
    private val incoming = "📞 Incoming call..."
    /**
     * The bytes run 0, 1, 2 and so on, so a played write that equals them proves this exact frame
     * reached the speaker.
     */
    private val pcm = ByteArray(640) { it.toByte() }

    @Before
    fun audio() {
        // Every AudioRecord created from here on gets this source, and the list keeps them in
        // order of creation.
        ShadowAudioRecord.setSourceProvider { record ->
            recorders += record
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Each read sleeps 5 ms, so that the recorder loop does not spin.
                    LockSupport.parkNanos(5_000_000)
                    if (Thread.currentThread().isInterrupted || micChunks <= 0) return 0
                    micChunks--
                    b.fill(7, offset, offset + size); return size
                }
            }
        }
        // The audio shadows hold static state, and noAudio clears it after each test so that a
        // source or listener cannot leak into the next test.
        ShadowAudioTrack.addAudioDataListener(speaker)
    }

    @After
    fun noAudio() { ShadowAudioRecord.clearSource(); ShadowAudioTrack.removeAudioDataListener(speaker) }

    /**
     * This counts only a notification on the incoming-messages channel that shows the
     * incoming-call text.
     */
    private fun ringNotified() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        .any { it.channelId == "bms_incoming_messages" && it.extras.getString(Notification.EXTRA_TEXT) == incoming }

    /** Calls the peer, which accepts and talks; returns the call's recorder and track. */
    private fun callAccepted(peer: Peer): Pair<AudioRecord, AudioTrack> {
        // Recorders that existed before this call must not count, so the later wait needs a count
        // above this number.
        val before = recorders.size
        // Clearing the list keeps a previous call's pcm from satisfying the wait for this call.
        played.clear()
        click("Call")
        // Pressing Call makes the app send frame 4 with 1, and the peer answers with 2 to accept.
        assertArrayEquals(byteArrayOf(1), peer.next(4))
        peer.send(4, byteArrayOf(2))
        waitFor(banner)
        node("End").assertExists()
        peer.send(3, pcm)
        // The call is up once a new recorder exists and a track has played exactly the pcm that
        // the peer sent.
        waitUntil { recorders.size > before && played.any { it.second.contentEquals(pcm) } }
        return recorders.last() to played.first { it.second.contentEquals(pcm) }.first
    }

    /** While a call rings in, the name, Call, Leave, Accept and Decline all stand on the screen. */
    private fun assertRingingControlsShown() =
        listOf("✎ Pixel", "Call", "Leave", "Accept", "Decline").forEach { node(it).assertIsDisplayed() }

    /**
     * A released AudioRecord or AudioTrack reports STATE_UNINITIALIZED, which is how the test
     * shows that both were released.
     */
    private fun assertEnded(call: Pair<AudioRecord, AudioTrack>) {
        waitGone(banner)
        node("Call").assertExists()
        waitUntil { call.first.state == AudioRecord.STATE_UNINITIALIZED && call.second.state == AudioTrack.STATE_UNINITIALIZED }
    }

    @Test
    fun callRingsThePeerAndASecondPressCancelsTheRing() {
        val peer = connect()
        click("Call")
        waitFor("Ringing...")
        assertArrayEquals(byteArrayOf(1), peer.next(4))
        // A second press on the Ringing... button sends 0 and returns the button to Call, without
        // a call ever starting.
        click("Ringing...")
        assertArrayEquals(byteArrayOf(0), peer.next(4))
        waitFor("Call")
        node(banner).assertDoesNotExist()
    }

    @Test
    fun ringInTheForegroundShowsThePanelWithoutNotificationAndDeclineSendsEnd() {
        val peer = connect()
        peer.send(4, byteArrayOf(1))
        waitFor(incoming)
        assertRingingControlsShown()
        // While the activity is in the foreground, the panel is the only sign of the ring, so no
        // notification is posted.
        assertFalse(ringNotified())
        click("Decline")
        assertArrayEquals(byteArrayOf(0), peer.next(4))
        waitGone(incoming)
        node(banner).assertDoesNotExist()
        assertTrue(recorders.isEmpty())
    }

    @Test
    fun ringInTheBackgroundNotifiesAndAcceptSendsTwoAndStartsTheCall() {
        val peer = connect()
        // Moving the scenario to CREATED stops the activity, and the app then treats the ring as
        // one in the background.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        peer.send(4, byteArrayOf(1))
        waitUntil { ringNotified() }
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        assertRingingControlsShown()
        click("Accept")
        assertArrayEquals(byteArrayOf(2), peer.next(4))
        waitFor(banner)
        waitGone(incoming)
        node("End").assertExists()
    }

    @Test
    fun peerAcceptStartsTwoWayAudioAt16kHzMono() {
        // With micChunks set to 1, the microphone yields exactly one chunk of 7s, so the first
        // frame 3 that the peer gets must be all 7s.
        micChunks = 1
        val peer = connect()
        val (recorder, track) = callAccepted(peer)
        assertTrue(peer.next(3).all { it == 7.toByte() })
        assertEquals(16000, recorder.sampleRate)
        assertEquals(1, recorder.channelCount)
        assertEquals(16000, track.sampleRate)
        assertEquals(1, track.channelCount)
    }

    @Test
    fun endAndAReceivedEndBothStopTheRecorderAndTheTrack() {
        val peer = connect()
        val first = callAccepted(peer)
        click("End")
        assertArrayEquals(byteArrayOf(0), peer.next(4))
        assertEnded(first)
        val second = callAccepted(peer)
        // This time the end comes from the peer instead of the End button, and it must release the
        // second call the same way.
        peer.send(4, byteArrayOf(0))
        assertEnded(second)
    }

    @Test
    fun aDroppedConnectionEndsTheRingsInAndOut() {
        val peer = connect()
        click("Call")
        waitFor("Ringing...")
        peer.send(4, byteArrayOf(1))
        waitFor(incoming)
        peer.hangUp()
        waitFor("Status: Connection lost")
        // The reset drops the shadow sockets that the devices cached, so the reconnect gets a
        // fresh socket instead of the hung-up one.
        ShadowBluetoothDevice.reset()
        connect()
        node("Call").assertExists()
        node(incoming).assertDoesNotExist()
    }

    @Test
    fun withoutMicrophonePermissionNoCallStarts() {
        val peer = connect()
        // The permission is withdrawn after connecting, so the ring still goes out. Only the
        // accept then fails for lack of the microphone.
        shadowOf(rule.activity.application).denyPermissions(android.Manifest.permission.RECORD_AUDIO)
        click("Call")
        assertArrayEquals(byteArrayOf(1), peer.next(4))
        peer.send(4, byteArrayOf(2))
        waitFor("Status: Allow Microphone in Settings!")
        node("Call").assertExists()
        node(banner).assertDoesNotExist()
        assertTrue(recorders.isEmpty())
    }
}
