package kr.co.fenvalix.doorlock.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

// BluetoothAdapter.startLeScan 기반 스캔
final class LeScanStrategy extends ScanStrategy {

	private BluetoothAdapter.LeScanCallback scanCallback;
	
	public LeScanStrategy(BluetoothAdapter adapter, ScanListener listener) {
		super(adapter, listener);
		// 블루투스 스캔 콜백 초기화
		scanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public final void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
				// Bonding is reported only when the advertise flags (byte 2, after the first
				// structure's length and type) equal 5, as in the Lollipop scan. Null data counts as
				// not bonding.
				LeScanStrategy.this.listener.onDeviceFound(device, rssi, null != data && data[2] == 5);
			}
		};
	}

	@Override
	final void start() {
		adapter.startLeScan(scanCallback);
	}

	@Override
	final void stop() {
		// stopLeScan must be given the same callback object that startLeScan received, which is
		// why it is kept in a field.
		adapter.stopLeScan(scanCallback);
	}

}
