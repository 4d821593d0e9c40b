/*
 * Names the door-lock connection and open events; copyValues hands each caller its own array.
 */
package kr.co.fenvalix.doorlock.service;

public enum DoorLockEvent {
  
  BONDING,
  CONNECT,
  CONNECTED,
  DISCOVERED,
  DISCONNECTED,
  RSSI,
  OPEN_SUCCESS,
  OPEN_FAILURE;
  
  public static DoorLockEvent[] copyValues() {
    return values().clone();
  }
  
}
