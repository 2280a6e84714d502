/*
 * Runs MainActivity under Robolectric with Bluetooth and microphone shadows, so that tests can
 * drive the real UI and play the other phone. ListeningBluetoothAdapter records the app's server
 * socket, and SpeakingMediaRecorder writes chosen bytes into each recording. Peer sits on the far
 * end of a shadow socket's pipes, where it feeds frames in and parses the app's frames out. A
 * frame is one type byte, a big-endian int length, and then that many payload bytes. BmsTestBase
 * writes the language before the activity starts, offers find-and-wait helpers, and provides
 * connect(), which brings a test to a connected chat and returns the Peer for that connection.
 */
package com.zenreno.app

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowMediaRecorder

/** Records the server socket that the app listens on, so a test can play the connecting phone. */
@Implements(BluetoothAdapter::class)
class ListeningBluetoothAdapter : ShadowBluetoothAdapter() {
    /**
     * Hands the shadow's server socket back unchanged and also stores it, so that a test can call
     * deviceConnected on the socket the app is accepting on.
     */
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { serverSocket = it }

    companion object {
        @Volatile var serverSocket: BluetoothServerSocket? = null
    }
}

/** Plays the microphone: the recording gets the bytes that the test puts in [nextRecording]. */
@Implements(android.media.MediaRecorder::class)
class SpeakingMediaRecorder : ShadowMediaRecorder() {
    /**
     * Stopping the recorder fills the file that the app set as its output with nextRecording. The
     * companion field keeps its bytes until a test assigns new ones.
     */
    @Implementation
    override fun stop() {
        super.stop()
        java.io.File(outputPath).writeBytes(nextRecording)
    }

    companion object {
        var nextRecording = ByteArray(0)
    }
}

/** The other phone, on the far end of a shadow socket: writes frames to the app and reads its frames. */
class Peer(socket: BluetoothSocket) {
    /**
     * The feeder is the stream that the app reads from; the sink holds what the app wrote;
     * appOutput is the app's own output stream on the same socket.
     */
    private val feeder = shadowOf(socket).inputStreamFeeder
    private val sink = shadowOf(socket).outputStreamSink
    private val appOutput = socket.outputStream
    /**
     * Parsed frames wait in this queue as (type, payload) pairs until next() consumes them.
     */
    private val frames = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    @Volatile private var running = true
    /**
     * This caps how many more bytes the reader thread takes from the sink; Long.MAX_VALUE means no
     * cap.
     */
    @Volatile private var budget = Long.MAX_VALUE

    init {
        // A daemon thread polls the sink every 2 ms while running is true, so it cannot keep the
        // JVM alive after a test.
        Thread {
            val buffer = ByteArrayOutputStream()
            while (running) {
                // For example, with a budget of 100 and 300 bytes waiting, 100 bytes are read and
                // the budget drops to 0. The loop then only sleeps until resume() lifts the cap.
                val available = minOf(sink.available().toLong(), budget).toInt()
                if (available == 0) { Thread.sleep(2); continue }
                if (budget != Long.MAX_VALUE) budget -= available
                val chunk = ByteArray(available)
                sink.read(chunk)
                appOutput.flush() // wakes the app's writer, which waits up to a second for room in the 1 KB pipe
                buffer.write(chunk)
                var bytes = buffer.toByteArray()
                // The loop takes whole frames only. For the bytes [4,0,0,0,1,9], the size 6 is at
                // least 5+1, so (4,[9]) is queued and nothing is left. A frame whose length says
                // more than has arrived stays buffered for the next chunk.
                while (bytes.size >= 5 && bytes.size >= 5 + ByteBuffer.wrap(bytes, 1, 4).int) {
                    val length = ByteBuffer.wrap(bytes, 1, 4).int
                    frames.put(bytes[0].toInt() to bytes.copyOfRange(5, 5 + length))
                    bytes = bytes.copyOfRange(5 + length, bytes.size)
                }
                // Leftover bytes of an incomplete frame go back into the buffer, so the next chunk
                // is appended after them.
                buffer.reset()
                buffer.write(bytes)
            }
        }.apply { isDaemon = true }.start()
    }

    fun send(type: Int, payload: ByteArray) {
        // DataOutputStream writes the int big-endian, the same order that the parser's ByteBuffer
        // reads by default.
        DataOutputStream(feeder).apply { writeByte(type); writeInt(payload.size); write(payload); flush() }
    }

    /** A frame 2, 5 or 8 payload: int id length, id, data. */
    fun sendWithId(type: Int, id: String, data: ByteArray) =
        send(type, ByteBuffer.allocate(4 + id.length + data.size).putInt(id.length).put(id.toByteArray()).put(data).array())

    /** The next frame of [type], skipping frames of other types; fails after [seconds]. */
    fun next(type: Int, seconds: Long = 5): ByteArray {
        // The 50 ms poll lets the deadline be checked even when no frame arrives. Frames of other
        // types are taken off the queue and lost, so a later next() for those types will not see
        // them.
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (System.nanoTime() < end) {
            val frame = frames.poll(50, TimeUnit.MILLISECONDS) ?: continue
            if (frame.first == type) return frame.second
        }
        // fail() returns nothing to the compiler, so the throw is what lets this branch satisfy
        // the ByteArray return type.
        fail("no frame $type"); throw AssertionError()
    }

    /** Reads no more than [bytes] further bytes of the app's output until [resume]. */
    fun pauseAfter(bytes: Int) { budget = bytes.toLong() }

    fun resume() { budget = Long.MAX_VALUE }

    /**
     * This is a snapshot of the types of frames that are still queued, that is, not yet consumed
     * by next().
     */
    fun types(): List<Int> = frames.map { it.first }

    /**
     * Closing the feeder ends the app's input stream, the way a dropped connection does.
     */
    fun hangUp() = feeder.close()

    /**
     * The reader thread sees this flag at its next loop pass and exits. The socket itself is left
     * open.
     */
    fun stop() { running = false }
}

/**
 * The qualifiers fix a tall, narrow screen, and both shadows above apply to every subclass.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h914dp", shadows = [ListeningBluetoothAdapter::class, SpeakingMediaRecorder::class])
abstract class BmsTestBase {
    /** Starts in English unless a test class says otherwise; runs before the activity starts. */
    open val language = "en"

    /**
     * Order 0 runs before the compose rule at order 1 launches the activity, so the activity reads
     * the language at creation; commit() writes synchronously for that reason.
     */
    @get:Rule(order = 0)
    val prefsRule = object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bms_prefs", Context.MODE_PRIVATE)
                .edit().putString("lang", language).commit()
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs get() = context.getSharedPreferences("bms_prefs", Context.MODE_PRIVATE)
    val adapter: BluetoothAdapter get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val chatRoot get() = java.io.File(context.filesDir, "bms_chats")
    var peer: Peer? = null

    val permissions = arrayOf(
        android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS,
        android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_ADVERTISE,
        android.Manifest.permission.BLUETOOTH_CONNECT
    )

    /**
     * This runs after each test, so a Peer thread and the static server socket do not carry over
     * into the next test.
     */
    @After
    fun stopPeer() {
        peer?.stop()
        ListeningBluetoothAdapter.serverSocket = null
    }

    /**
     * With no arguments it grants every permission in the permissions array.
     */
    fun grant(vararg names: String = permissions) = shadowOf(rule.activity.application).grantPermissions(*names)

    fun device(address: String = "00:11:22:33:44:55", name: String = "Pixel"): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(address).also { shadowOf(it).setName(name) }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(text, substring = substring)

    fun click(text: String) = node(text).performClick()

    /**
     * The wait is given in seconds and turned into milliseconds for waitUntil; it fails if no node
     * with the text appears in time.
     */
    fun waitFor(text: String, substring: Boolean = false, seconds: Long = 5) =
        rule.waitUntil(seconds * 1000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    fun waitGone(text: String, substring: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty() }

    /** Runs the main looper until [condition] holds, for work that no node shows. */
    fun waitUntil(seconds: Long = 5, condition: () -> Boolean) {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        while (!condition()) {
            if (System.nanoTime() > end) fail("condition not met")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Bluetooth on, permissions held, the device bonded: Scan & Listen lists it, a tap connects. */
    fun connect(device: BluetoothDevice = device()): Peer {
        // The order matters: permissions, then Bluetooth on, then the bonded device, so that Scan
        // & Listen finds it among the bonded devices.
        grant()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter).setBondedDevices(setOf(device))
        click("Scan & Listen")
        waitFor(device.name)
        click(device.name)
        waitFor("Connected: ${device.name}", substring = true)
        // This asks the same shadow device that the app connected to for a socket; the tests then
        // read and write the connection that the app uses through it.
        return Peer(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).also { peer = it }
    }
}
