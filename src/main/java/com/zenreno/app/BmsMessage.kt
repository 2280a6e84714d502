/*
 * One chat message. An own message is marked delivered once the peer's acknowledgement arrives;
 * media messages keep the path of their file in the device's chat folder.
 */
package com.zenreno.app

import android.graphics.Bitmap

data class BmsMessage(
    val id: String,
    val isMine: Boolean,
    val text: String? = null,
    val imagePath: String? = null,
    val bitmap: Bitmap? = null,
    val videoPath: String? = null,
    val audioPath: String? = null,
    val timestamp: String = "",
    val delivered: Boolean = false
)
