/*
 * Phone-side helpers of the chat screen: the ringtone of an incoming call, the message time, the
 * clipboard and saving a received file to the phone's public storage.
 */
package com.zenreno.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object BmsExtensions {
    private var ringtone: Ringtone? = null

    // Plays the phone's default ringtone until stopRinging is called.
    fun startRinging(context: Context) {
        stopRinging()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE) ?: return
        ringtone = RingtoneManager.getRingtone(context, uri)?.apply { play() }
    }

    fun stopRinging() {
        ringtone?.stop()
        ringtone = null
    }

    fun currentTime(): String = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    fun copyTextToClipboard(context: Context, text: String) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("BMS", text))
    }

    // Copies the file into Pictures, Movies or Music under BMS by its MIME type; false on failure.
    fun saveMediaToPublicStorage(context: Context, path: String, mime: String, name: String): Boolean {
        val source = File(path)
        if (!source.exists()) return false
        val (collection, folder) = when {
            mime.startsWith("image/") -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_PICTURES
            mime.startsWith("video/") -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MOVIES
            else -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI to Environment.DIRECTORY_MUSIC
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, "$folder/BMS")
        }
        return try {
            val uri = context.contentResolver.insert(collection, values) ?: return false
            context.contentResolver.openOutputStream(uri)?.use { out -> source.inputStream().use { it.copyTo(out) } } ?: return false
            true
        } catch (e: Exception) {
            false
        }
    }
}
