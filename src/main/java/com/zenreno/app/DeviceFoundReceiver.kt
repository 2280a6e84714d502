/*
 * Collects devices reported by discovery broadcasts into a shared list. Each address is kept once.
 */
package com.zenreno.app

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.MutableState

/**
 * BluetoothDevice.ACTION_FOUND broadcast fogadó.
 * Eszköz felfedezésekor hozzáadja a listához (cím szerinti egyediség).
 */
class DeviceFoundReceiver(
    private val discoveredDevices: MutableState<List<BluetoothDevice>>
) : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != BluetoothDevice.ACTION_FOUND) return
        // API 33 and later use the typed extra lookup, and older releases fall back to the
        // deprecated untyped one.
        val dev: BluetoothDevice? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
        else
            @Suppress("DEPRECATION") intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        dev?.let {
            // The device is appended only if no listed device has the same address, so repeated
            // reports during a scan add one entry.
            if (getDiscoveredDevices(discoveredDevices).none { d -> d.address == it.address }) {
                setDiscoveredDevices(discoveredDevices, getDiscoveredDevices(discoveredDevices) + it)
            }
        }
    }
}
