/*
 * Lets the door-lock service build its notification and show itself in the foreground, pass on
 * RSSI, status, control results and Bluetooth state, and stop. Control results may arrive with a
 * broadcast's PendingResult.
 */
package kr.co.fenvalix.doorlock.service;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;

import kr.co.fenvalix.doorlock.entity.ControlResult;

/**
 * 도어락 서비스 객체
 */
public interface ServiceController {

	Notification createNotification(Context context);

	void updateRssi(Context context, int rssi);

	void notifyStatus(Context context, String status, int errorCode);

	void notifyControlResult(Context context, ControlResult controlResult);

	void notifyBluetoothState(Context context, boolean isEnabled);

	boolean handleControlResult(Context context,
			ControlResult controlResult, BroadcastReceiver.PendingResult pendingResult);

	void showForeground(Context context);

	void stopService();

}
