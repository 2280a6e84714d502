/*
 * Renders one chat message as a padded column. Each part appears only when the message carries it:
 * text, an image that fits inside 220 dp, a video button, an audio button and a status line.
 * Button clicks go to openVideoExternally and togglePlayVoiceMessage, which receive the state holders given
 * to the constructor.
 */
package com.zenreno.app

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import java.util.concurrent.Executor

/**
 * Üzenet bubbla kontent lambda.
 * Műveletek: Button clickable, Image/Text display, audioButtonLabel/videoButtonLabel stringek.
 */
class MessageBubbleContent(
    private val msg: BmsMessage,
    private val context: Context,
    private val mainExecutor: Executor,
    private val isHu: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val playingAudioId: MutableState<String?>,
    private val activeMediaPlayer: MutableState<MediaPlayer?>
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(10.dp)) {
            msg.text?.let {
                Text(text = it)
            }
            // The image keeps its aspect ratio with Fit inside a 220 dp square, and its corners
            // are clipped to 8 dp.
            msg.bitmap?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = localize(isHu, "MMS Kép", "MMS Image"),
                    modifier = Modifier
                        .sizeIn(maxWidth = 220.dp, maxHeight = 220.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            if (msg.videoPath != null) {
                // Remembered so recomposition reuses the same click lambda. It is rebuilt only
                // when context or msg changes, and it reads isHu and statusText only when clicked.
                val onVideoClick: () -> Unit = remember(context, msg) {
                    { openVideoExternally(context, isHu, statusText, msg.videoPath) }
                }
                Button(onClick = onVideoClick) {
                    videoButtonLabel(isHu)
                }
            }
            if (msg.audioPath != null) {
                // True when the stored playing id equals this message's id, which picks the audio
                // button's label.
                val playing = getPlayingAudioId(playingAudioId) == msg.id
                // Keyed on mainExecutor and msg only. The other holders it captures are the
                // constructor's fixed references.
                val onAudioClick: () -> Unit = remember(mainExecutor, msg) {
                    { togglePlayVoiceMessage(playingAudioId, activeMediaPlayer, mainExecutor, isHu, statusText, msg) }
                }
                Button(onClick = onAudioClick) {
                    audioButtonLabel(playing, isHu)
                }
            }
            // Own messages always get this line, even with no timestamp. An undelivered own
            // message with an empty timestamp shows a space followed by ⏳, and a delivered one
            // stamped 12:30 shows "12:30 ✓".
            if (msg.timestamp.isNotEmpty() || msg.isMine) {
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    text = if (msg.isMine) "${msg.timestamp} ${if (msg.delivered) "✓" else "⏳"}" else msg.timestamp,
                    modifier = Modifier.align(Alignment.End),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

@Composable
private fun videoButtonLabel(isHu: MutableState<Boolean>) {
    Text(localize(isHu, "🎥 Videó lejátszása", "🎥 Play video"))
}

// Shows stop while this message's voice note plays, and play otherwise.
@Composable
private fun audioButtonLabel(playing: Boolean, isHu: MutableState<Boolean>) {
    Text(if (playing) localize(isHu, "⏹ Leállítás", "⏹ Stop") else localize(isHu, "▶ Hangüzenet", "▶ Voice message"))
}
