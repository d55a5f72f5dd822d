package it.dalreren.stamps.remote;

import java.util.List;

/**
 * The Transceiver is the class responsible for exchanging messages between Views (or remote Controllers) and the model.
 * 
 * This interface also serves the purpose to hide the underling jgroups implementation.
 * 
 */
public interface Transceiver {

	/**
	 * Sends a message to all reachable endpoints
	 * 
	 * @param message
	 * @throws Exception if any of the receiver notification fails.
	 */
	public void broadcast(StampsMessage message) throws Exception;

	/**
	 * Sends a message to a specific endpoint.
	 * 
	 * @param message
	 * @param id the reference to the endpoint to which the message must be sent.
	 * @throws Exception if any of the receiver notification fails.
	 */
	public void send(StampsMessage message, RemoteId id) throws Exception;

	/**
	 * Sends a message to the model endpoint. If the identifier of the model endpoint is not known, the message is broadcasted
	 * to all known endpoints, hopefully including the model.
	 * 
	 * @param message
	 * @throws Exception if any of the receiver notification fails.
	 */
	public void sendToModel(StampsMessage message) throws Exception;

	/**
	 * Registers a subscriber for a message type. Each incoming message of the given type causes the receiver to be notified.
	 * 
	 * @param messageType the message type to be registered.
	 * @param receiver the message notification handler to be registered.
	 */
	public void registerReceiver(Class<?> messageType, Receiver receiver);

	/**
	 * Deregisters a subscriber, in order to stop receiving notification from the transceiver
	 * 
	 * @param messageType the type of message for which the receiver is not interested anymore
	 * @param receiver the receiver to be removed.
	 */
	public void deregisterReceiver(Class<?> messageType, Receiver receiver);

	/**
	 * Adds a new RemoteModelChangeListener to be invoked whenever a model change occur.
	 * 
	 * @param listener the RemoteModelChangeListener instance to be registered
	 */
	public void registerModelChangeListener(RemoteModelChangeListener listener);

	/**
	 * Removes a registered model change listener.
	 * 
	 * @param listener the RemoteModelChangeListener instances to be removed.
	 */
	public void deregisterModelChangeListener(RemoteModelChangeListener listener);

	/**
	 * @return the RemoteId identifier for the model host
	 */
	public RemoteId getModelId();

	/**
	 * @return the list of currently known remote ids.
	 */
	public List<RemoteId> getKnownIds();

	/**
	 * Initiates a search of the model within all the endpoints known by this transceiver.
	 * 
	 * @throws Exception if any error occurs while trying to send a message.
	 */
	public void findModel() throws Exception;

	/**
	 * Forgets the identifier for the current model.
	 */
	public void forgetModel();

	/**
	 * @return true if this transceiver is running on top of a model, false otherwise
	 */
	public boolean isModelHost();

	/**
	 * Finalizes this instance of transceiver. The transceiver can't be used after this call has returned.
	 */
	public void dispose();

}
