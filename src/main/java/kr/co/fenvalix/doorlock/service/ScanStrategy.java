/*
 * Holds the adapter and the listener shared by the scan subclasses, whose callbacks report devices
 * to that listener.
 */
package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;

abstract class ScanStrategy {

	protected BluetoothAdapter adapter;
	protected ScanListener listener;
	
	public ScanStrategy(BluetoothAdapter adapter, ScanListener listener) {
		this.adapter = adapter;
		this.listener = listener;
	}

	abstract void start();

	abstract void stop();
	
}
