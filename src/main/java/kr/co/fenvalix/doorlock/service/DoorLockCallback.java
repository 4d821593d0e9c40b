package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothDevice;

import kr.co.fenvalix.doorlock.entity.ControlResult;

interface DoorLockCallback {

	void onControlResult(ControlResult result);

	void onStateChanged(BleDeviceService device, DoorLockEvent event);

	void onDataReceived(BleDeviceService device, byte[] data);

	void onConnectionChanged(boolean connected);

	/**
	 * Decides from the found device, its signal strength and its bonding flag whether a connection
	 * should be made.
	 */
	boolean shouldConnect(BluetoothDevice device, int rssi, boolean bonding);

	boolean hasBondingDevice(String address);

	void onScanStateChanged(boolean scanning) ;
	
}
