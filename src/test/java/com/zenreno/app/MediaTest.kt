/*
 * Tests images, camera photos, videos and voice notes in both directions. Outgoing media is picked
 * through activity results answered with FileProvider URIs, then read back from the peer as frames
 * 2, 5 or 8. The payload of those frames is an int id length, the id and the data. Incoming media
 * is fed from the peer, and the app must answer with a frame 9 that carries the id. The tests also
 * check the copies saved in the device's chat folder.
 */
package com.zenreno.app

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.UUID
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaTest : BmsTestBase() {
    /**
     * This must match the authority of the app's FileProvider, or getUriForFile fails.
     */
    private val authority = "com.zenreno.app.fileprovider"
    private val dir get() = File(chatRoot, "00_11_22_33_44_55")
    /**
     * The same shadow socket that the app connected with; writing to its feeder sends raw bytes
     * without going through Peer.send.
     */
    private val socket get() = device().createRfcommSocketToServiceRecord(UUID.randomUUID())

    /** FileProvider caches its roots in a static map, which would keep an earlier test's data folder. */
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * The files are sorted by name, so last() is the newest when names carry increasing numbers.
     * The !! fails if the folder does not exist.
     */
    private fun files(prefix: String) = dir.listFiles { f -> f.name.startsWith(prefix) }!!.sortedBy { it.name }

    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    /**
     * Each image shown in the chat carries this content description.
     */
    private fun images() = rule.onAllNodesWithContentDescription("MMS Image").fetchSemanticsNodes().size

    /** A 1280x96 picture as PNG, so the app must both scale it and turn it into JPEG. */
    private fun picture(): ByteArray = ByteArrayOutputStream().also {
        // The 1280x96 size divides evenly by two, so the expected 640x48 tells a halving apart
        // from a crop.
        Bitmap.createBitmap(1280, 96, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun assertScaledJpeg(data: ByteArray) {
        // A JPEG starts with the bytes FF D8, so this proves the PNG was converted.
        assertEquals(0xFF.toByte() to 0xD8.toByte(), data[0] to data[1])
        // 1280/96 and 640/48 have the same ratio, so the width was halved and the aspect ratio
        // kept.
        assertEquals(640 to 48, ImageIO.read(data.inputStream()).let { it.width to it.height })
    }

    /** A file in the cache folder, offered as a content URI through the app's FileProvider. */
    private fun media(file: File): Uri = FileProvider.getUriForFile(context, authority, file)

    private fun media(name: String, bytes: ByteArray) = media(File(context.cacheDir, name).apply { writeBytes(bytes) })

    /** Taps [button] and answers the picker it opens with [uri]; returns the picker's intent. */
    private fun pick(button: String, uri: Uri): Intent {
        click(button)
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        return request
    }

    /** The data (after the id) of the app's next frame of [type]: 2, 5 or 8. */
    private fun Peer.media(type: Int): ByteArray {
        val payload = next(type, seconds = 20)
        // For an id "in-1", the payload starts with the int 4, so the data starts at index 8.
        return payload.copyOfRange(4 + ByteBuffer.wrap(payload).int, payload.size)
    }

    @Test
    fun imagesArePickedScaledSavedShownAndSent_receivedOnesSavedShownAndAcked() {
        val peer = connect()
        assertEquals("image/*", pick("📷 Image", media("photo.png", picture())).type)
        val jpeg = peer.media(2)
        assertScaledJpeg(jpeg)
        assertArrayEquals(jpeg, files("img_").single().readBytes())
        // The hourglass stays on the message until the peer acknowledges it.
        waitFor("⏳", substring = true)
        assertEquals(1, images())

        peer.sendWithId(2, "in-1", jpeg)
        // The app acknowledges the incoming image with frame 9, whose payload is the id.
        assertEquals("in-1", String(peer.next(9)))
        rule.waitUntil(5000) { images() == 2 }
        assertArrayEquals(jpeg, files("img_").last().readBytes())
    }

    @Test
    fun cameraTakesAPhotoIntoTheDeviceFolderThatIsSentLikeAPickedImage() {
        val peer = connect()
        click("📸 Camera")
        val request = shadowOf(rule.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(authority, output.authority)
        // The camera must write into the connected device's chat folder under a name of the form
        // cam_ followed by digits.
        assertTrue(output.path, output.path!!.matches(Regex("/bms_chats/00_11_22_33_44_55/cam_\\d+\\.jpg")))
        File(context.filesDir, output.path!!).writeBytes(picture()) // what the camera app does
        shadowOf(rule.activity).receiveResult(request, Activity.RESULT_OK, Intent())
        assertScaledJpeg(peer.media(2))
        rule.waitUntil(5000) { images() == 1 }
    }

    @Test
    fun videosArePickedCopiedAndSentWithProgressThenShown() {
        val peer = connect()
        val video = ByteArray(2 * 8192) { it.toByte() }
        // The cap lets the frame header, the id length, the id and the first 8192 bytes through,
        // so the app's writer blocks at half the video.
        peer.pauseAfter(1 + 4 + 4 + 36 + 8192) // holds the app's writer after the first half
        assertEquals("video/*", pick("🎥 Video", media("clip.mp4", video)).type)
        waitFor("Sending video: 50%")
        peer.resume()
        assertArrayEquals(video, peer.media(5))
        waitFor("🎥 Play video")
        assertEquals(0, count("Sending video"))
        assertArrayEquals(video, files("vid_").single().readBytes())
    }

    @Test
    fun receivedVideoIsSavedWithProgressAndOpensInAnotherApp() {
        val peer = connect()
        val video = ByteArray(4000) { it.toByte() }
        val feeder = DataOutputStream(shadowOf(socket).inputStreamFeeder)
        // The frame length is 8 plus the video size: the int id length, the 4 bytes of "v-in" and
        // the data. Only half the data is written first.
        feeder.apply { writeByte(5); writeInt(8 + video.size); writeInt(4); write("v-in".toByteArray()); write(video, 0, 2000) }
        waitFor("Receiving video: 50%")
        feeder.write(video, 2000, 2000)
        waitFor("🎥 Play video")
        // The acknowledgement comes only after the whole video has arrived.
        assertEquals("v-in", String(peer.next(9)))
        val saved = files("vid_").single()
        assertArrayEquals(video, saved.readBytes())

        click("🎥 Play video")
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW to "video/*", view.action to view.type)
        assertArrayEquals(video, context.contentResolver.openInputStream(view.data!!)!!.readBytes())
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // When the saved file is gone, the same button shows a message and does not start an
        // activity.
        saved.delete()
        click("🎥 Play video")
        waitFor("Video file not found", substring = true)
    }

    @Test
    fun videoOver20MbIsRefusedAndNotSent() {
        val peer = connect()
        // setLength makes a file one byte over 20 MB without writing its contents.
        val big = File(context.cacheDir, "big.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(20L * 1024 * 1024 + 1) } }
        pick("🎥 Video", media(big))
        waitFor("Video is too large (max 20 MB)!", substring = true, seconds = 20)
        assertEquals(emptyList<File>(), files("vid_"))
        // A small video picked next is the first frame 5 the peer gets.
        pick("🎥 Video", media("small.mp4", byteArrayOf(1, 2, 3)))
        // next() skips other frame types but consumes frames of its own type, so getting the small
        // video first proves the large one was never sent.
        assertArrayEquals(byteArrayOf(1, 2, 3), peer.media(5))
    }

    @Test
    fun voiceNotesAreRecordedSentPlayedAndReceived() {
        val peer = connect()
        val recording = ByteArray(600) { it.toByte() }
        // The shadow recorder writes these 600 bytes into the voice file when Send stops it.
        SpeakingMediaRecorder.nextRecording = recording
        click("🎙 Voice")
        click("⏹ Send")
        assertArrayEquals(recording, peer.media(8))
        val path = files("voice_").single().absolutePath
        // Registering the path with a 60000 ms duration lets the shadow player prepare and play
        // the file; otherwise it has no media info for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(60_000, 0))
        click("▶ Voice message")
        waitFor("⏹ Stop")
        click("⏹ Stop")
        waitFor("▶ Voice message")

        peer.sendWithId(8, "a-in", recording)
        assertEquals("a-in", String(peer.next(9)))
        rule.waitUntil(5000) { count("▶ Voice message") == 2 }
        assertArrayEquals(recording, files("voice_").last().readBytes())
    }

    @Test
    fun voiceNeedsTheMicrophoneAndDropsRecordingsUnder500Bytes() {
        val peer = connect()
        shadowOf(rule.activity.application).denyPermissions(RECORD_AUDIO)
        click("🎙 Voice")
        waitFor("Allow Microphone!", substring = true)
        assertEquals(0, count("⏹ Send"))

        grant(RECORD_AUDIO)
        // 499 bytes is one below the limit, so this recording is discarded and neither saved nor
        // sent.
        SpeakingMediaRecorder.nextRecording = ByteArray(499)
        click("🎙 Voice")
        click("⏹ Send")
        waitFor("🎙 Voice")
        assertEquals(emptyList<File>(), files("voice_"))
        // The 500-byte recording that follows is the first frame 8 the peer gets.
        SpeakingMediaRecorder.nextRecording = ByteArray(500) { 7 }
        click("🎙 Voice")
        click("⏹ Send")
        assertArrayEquals(ByteArray(500) { 7 }, peer.media(8))
    }
}
