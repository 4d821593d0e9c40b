/*
 * Receives each device a scan strategy finds, with its RSSI and bonding flag.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothDevice;

interface ScanListener {

	void onDeviceFound(BluetoothDevice device, int rssi, boolean isBonding);

}
