/*
 * Callback a transceiver runs for each incoming message whose exact class was registered.
 */
package it.dalreren.stamps.remote;

public interface Receiver {
	/**
	 * JGroupsTransceiver logs any exception thrown here and moves on.
	 */
	public void receive(StampsMessage message, RemoteId fromId);
}
