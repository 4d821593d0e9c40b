/*
 * Scans for BLE devices on API 21 and later through BluetoothLeScanner in low-latency mode, with
 * no filters. Each result goes to the listener with its device, RSSI and a bonding flag.
 */
package kr.co.fenvalix.doorlock.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

// Lollipop
@TargetApi(21)
final class LollipopScanStrategy extends ScanStrategy {

	private ScanSettings scanSettings;
	private ScanCallback scanCallback;

	public LollipopScanStrategy(BluetoothAdapter adapter, ScanListener listener) {
		super(adapter, listener);
		// 블루투스 스캔 설정 초기화
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		scanSettings = builder.build();
		// 블루투스 스캔 콜백 초기화
		scanCallback = new ScanCallback() {
			@TargetApi(21)
			@Override
			public final void onScanResult(int callbackType, ScanResult result) {
				super.onScanResult(callbackType, result);
				ScanRecord record = result.getScanRecord();
				// Bonding is true only when the advertise flags equal 5; a missing scan record
				// counts as not bonding.
				LollipopScanStrategy.this.listener.onDeviceFound(result.getDevice(), result.getRssi(), null != record && (record.getAdvertiseFlags() == 5));
			}
		};
	}

	@TargetApi(21)
	@Override
	final void start() {
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Passing null filters reports every advertising device.
		scanner.startScan(null, scanSettings, scanCallback);
	}

	@TargetApi(21)
	@Override
	final void stop() {
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// Stopping needs the same callback object that was given to startScan, which is why it is
		// kept in a field.
		scanner.stopScan(scanCallback);
	}

}
