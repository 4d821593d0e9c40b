package kr.co.fenvalix.api;

/**
 * What the door-lock library calls back while it talks to a lock: bytes to send, the lock's
 * decoded answer, log status and progress of a long command.
 */
public interface DoorLockApiCallback {
    void writeData(byte[] commandData, long timeout);

    void onResult(byte[] result, byte[] commandData);

    void onLogStatus(byte[] data);

    void onProgress(int id, int total, int progress);
}
