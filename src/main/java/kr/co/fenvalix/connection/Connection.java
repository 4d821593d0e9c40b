/*
 * Contract for a link that takes an Event listener, reports whether it is connected,
 * authenticates, and closes.
 */
package kr.co.fenvalix.connection;

public interface Connection {
    void setListener(Event listener);
    boolean isConnected();
    boolean authenticate(String name, String address);
    void close();
}
