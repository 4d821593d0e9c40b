/*
 * Empty marker interface; any implementing object can be passed to Connection.setListener.
 */
package kr.co.fenvalix.connection;

public interface Event {
}
