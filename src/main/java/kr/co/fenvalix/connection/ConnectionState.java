/*
 * Thirteen connection states. Ordinals follow declaration order, so reordering the constants
 * changes their ordinal values.
 */
package kr.co.fenvalix.connection;

public enum ConnectionState {
    CONNECTING,
    CONNECTED,
    PROCESS_STARTING,
    PROCESS_STARTED,
    ENABLE_DFU_MODE,
    VALIDATING,
    PROGRESS,
    DISCONNECTING,
    DISCONNECTED,
    COMPLETED,
    ABORTED,
    ERROR,
    MAIN
}
