/*
 * Keeps the app alive while it listens or is connected: a foreground service whose ongoing
 * notification shows the connection status that it was started with.
 */
package com.zenreno.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Runs as a foreground service while the app is connected. Calling start() again only updates the
 * text of the one ongoing notification, because the id stays the same.
 */
class BmsBackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists with the same values does nothing, so it is safe
        // to do this on every start.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "BMS", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("BMS")
            .setContentText(intent?.getStringExtra(EXTRA_TEXT).orEmpty())
            .setOngoing(true)
            .build()
        // A service started through startForegroundService has to call startForeground soon, or
        // the system stops the app; the connected-device type is the one declared for it.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // If the system kills the service, it is not recreated; only the next start() runs it
        // again.
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "bms_background"
        private const val NOTIFICATION_ID = 2001
        private const val EXTRA_TEXT = "text"

        fun start(context: Context, text: String) {
            ContextCompat.startForegroundService(context, Intent(context, BmsBackgroundService::class.java).putExtra(EXTRA_TEXT, text))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, BmsBackgroundService::class.java))
        }
    }
}
