/*
 * Declares the calls a door-lock service uses to report control results, device events, received
 * bytes, Bluetooth and screen changes, and to ask whether to connect to a scanned device.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothDevice;

import kr.co.fenvalix.doorlock.entity.ControlResult;

interface DoorLockCallback {

	void onControlResult(ControlResult result);

	void onStateChanged(BleDeviceService device, DoorLockEvent event);

	void onDataReceived(BleDeviceService device, byte[] data);

	void onBluetoothStateChanged(boolean enabled);

	boolean shouldConnect(BluetoothDevice device, int rssi, boolean bonding);

	boolean hasBondingDevice(String address);

	void onScreenChanged(boolean screenOn) ;
	
}
