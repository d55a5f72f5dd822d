package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.Receiver;
import it.dalreren.stamps.remote.RemoteId;
import it.dalreren.stamps.remote.RemoteModelChangeListener;
import it.dalreren.stamps.remote.StampsMessage;
import it.dalreren.stamps.remote.Transceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.Address;
import org.jgroups.Channel;
import org.jgroups.JChannel;
import org.jgroups.Message;
import org.jgroups.MessageListener;
import org.jgroups.View;
import org.jgroups.blocks.PullPushAdapter;
import org.w3c.dom.Element;

/**
 * Implementation of the {@link Transceiver} interface based on the JGroup messaging system.
 * 
 */
public class JGroupsTransceiver implements Transceiver, MessageListener {
	public static final String CHANNEL_NAME = "StampsChannel";

	private Channel channel;
	private PullPushAdapter adapter;

	/**
	 * The registered receivers for each message type.
	 */
	private Map<Class<?>, List<Receiver>> registeredReceivers;

	/**
	 * The model change listeners
	 */
	private List<RemoteModelChangeListener> modelChangeListeners;

	/**
	 * The jgroups configuration properties is an xml format as string
	 */
	private String props;

	/**
	 * The jgroups configuration properties is an xml format as DOM Element.
	 */
	private Element propsE;

	/**
	 * True if this transceiver is running on top of model that took part to the view, false otherwise.
	 */
	private boolean isModel;

	/**
	 * The id of the model. If this instance is a model, modelendpoint points to the local jgroups address
	 */
	private RemoteId modelId;

	/**
	 * Logger for this class
	 */
	private Log log;

	/**
	 * Constructs a new JGroupsTransceiver instance on top of a JGroups channel created with the given xml formatted properties.
	 * 
	 * @param props the JGroups channel configuration properties as xml string.
	 * @param isModel whether this transceiver takes part to the Model view
	 * @param findModelIfNeeded if true and isModel is false, the transceiver is made aware of the current model within the
	 *        notification group.
	 * @throws Exception if something goes wrong while initializing the underling JGroups channel.
	 */
	public JGroupsTransceiver(String props, boolean isModel, boolean findModelIfNeeded) throws Exception {
		this.props = props;
		this.log = LogFactory.getLog(this.getClass());
		this.channel = new JChannel(props);

		this.init(isModel, findModelIfNeeded);
	}

	/**
	 * Constructs a new JGroupsTransceiver instance on top of a JGroups channel created with the properties of an xml dom element.
	 * 
	 * @param propsE the JGroups channel configurations properties as a dom element.
	 * @param isModel whether this transceiver takes part to the Model view
	 * @param findModelIfNeeded if true and isModel is false, the transceiver is made aware of the current model within the
	 *        notification group.
	 * @throws Exception if something goes wrong while initializing the underling JGroups channel.
	 */
	public JGroupsTransceiver(Element propsE, boolean isModel, boolean findModelIfNeeded) throws Exception {
		this.propsE = propsE;
		this.log = LogFactory.getLog(this.getClass());
		this.channel = new JChannel(propsE);

		this.init(isModel, findModelIfNeeded);
	}

	/**
	 * Initializes some internal data structures of this transceiver
	 * 
	 * @param isModel whether this transceiver takes part to the Model view
	 * @param findModelIfNeeded if true and isModel is false, the transceiver is made aware of the current model within the
	 *        notification group.
	 * @throws Exception
	 */
	private void init(boolean isModel, boolean findModelIfNeeded) throws Exception {
		// We turn loopback off. This means that the local transceiver will not receive
		// its own messages.
		this.channel.setOpt(Channel.LOCAL, false);
		this.registeredReceivers = new ConcurrentHashMap<Class<?>, List<Receiver>>();
		this.modelChangeListeners = new CopyOnWriteArrayList<RemoteModelChangeListener>();

		this.isModel = isModel;
		this.channel.connect(CHANNEL_NAME);
		this.adapter = new PullPushAdapter(this.channel);
		this.adapter.setListener(this);
		this.adapter.addMembershipListener(new JGroupsMembers(this));

		if (this.isModel) {
			this.modelId = this.buildIdFromAddress(this.channel.getLocalAddress());
		} else if (findModelIfNeeded) {
			this.findModel();
		}

	}

	@Override
	public synchronized void registerReceiver(Class<?> messageType, Receiver receiver) {
		if (this.log.isDebugEnabled()) {
			this.log.debug("Registering receiver " + receiver + " for messages of type " + messageType.getName());
		}

		List<Receiver> holder = null;
		if (this.registeredReceivers.get(messageType) == null) {
			holder = new CopyOnWriteArrayList<Receiver>();
			this.registeredReceivers.put(messageType, holder);
		}
		this.registeredReceivers.get(messageType).add(receiver);
	}

	@Override
	public synchronized void deregisterReceiver(Class<?> messageType, Receiver receiver) {
		if (this.log.isDebugEnabled()) {
			this.log.debug("Deregistering receiver " + receiver + " for messages of type " + messageType.getName());
		}

		List<Receiver> holder = this.registeredReceivers.get(messageType);
		if (holder != null && holder.contains(receiver)) {
			holder.remove(receiver);
		}

		if (holder != null && holder.size() == 0) {
			this.registeredReceivers.remove(messageType);
		}
	}

	@Override
	public void registerModelChangeListener(RemoteModelChangeListener listener) {
		if (this.log.isDebugEnabled()) {
			this.log.debug("Registering model change listener : " + listener);
		}

		this.modelChangeListeners.add(listener);

	}

	@Override
	public void deregisterModelChangeListener(RemoteModelChangeListener listener) {
		if (this.log.isDebugEnabled()) {
			this.log.debug("Deregistering model change listener : " + listener);
		}

		this.modelChangeListeners.remove(listener);
	}

	/**
	 * Notifies all modelChangeHandlers with the given transceiver event
	 */
	void notifyModelChangeListeners(RemoteModelEvent event) {

		if (this.log.isDebugEnabled()) {
			this.log.debug("Remote model event " + event + " occurred. Notifying " + this.modelChangeListeners.size()
					+ " listeners.");
		}

		for (RemoteModelChangeListener listener : this.modelChangeListeners) {
			listener.remoteModelChanged(event);
		}
	}

	@Override
	public void broadcast(StampsMessage message) throws Exception {
		if (this.log.isDebugEnabled()) {
			this.log.debug("Broadcasting message " + message);
		}

		this.channel.send(null, null, message);
	}

	@Override
	public void send(StampsMessage message, RemoteId id) throws Exception {
		// check the id is in the group and send the message to it.
		// If it is not, send nothing.
		JGroupsRemoteId jgId = (JGroupsRemoteId) id;
		Vector<Address> members = this.channel.getView().getMembers();
		boolean found = false;
		for (Address address : members) {
			if (address.equals(jgId.address)) {
				if (this.log.isDebugEnabled()) {
					this.log.debug("Sending message " + message + " to remoteId " + id);
				}

				this.channel.send(address, null, message);
				found = true;
			}
		}

		if (!found) {
			this.log.warn("Unable to send message " + message + " to remoteId " + id + ". Id is not in the group");
		}
	}

	@Override
	public void sendToModel(StampsMessage message) throws Exception {
		// If the model is known, sends the message directly to it.
		// Otherwhise, broadcast the message to all listeners
		if (this.modelId != null) {
			this.send(message, this.modelId);
		} else {
			this.broadcast(message);
			// Once the message has been broadcasted, try to identify the model
			// endpoint again.
			this.findModel();
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// --------------------------------- from MessageListener --------------------------------//

	@Override
	public void receive(Message message) {
		if (!(message.getObject() instanceof StampsMessage)) {
			this.log.warn("Spurious message received : " + message);
			return;
		}

		StampsMessage object = (StampsMessage) message.getObject();

		if (this.log.isDebugEnabled()) {
			this.log.debug("Received a message of type " + object.getClass().getName());
		}

		// First of all, handle the FindModelMessage.
		if (object instanceof FindModelMessage) {
			FindModelMessage request = (FindModelMessage) object;
			if (request.type == FindModelMessage.MODEL_REQUEST && this.isModel) {
				// We've received a model search request. Warn the requestor
				// we're the model
				if (this.log.isDebugEnabled()) {
					this.log.debug("Received a model search request and we're the model. Responding ... ");
				}

				FindModelMessage response = new FindModelMessage();
				response.type = FindModelMessage.MODEL_RESPONSE;
				response.modelId = this.buildIdFromAddress(this.channel.getLocalAddress());

				try {
					this.channel.send(null, null, response);
				} catch (Exception e) {
					this.log.error("Unable to notify that we're the model", e);
				}
			} else if (request.type == FindModelMessage.MODEL_RESPONSE && this.modelId == null) {
				// We've received the identifier of the model. Set the internal
				// modelendpoint only if the
				// modelendpoint is not set yet, so further responses are ignored
				if (this.log.isDebugEnabled()) {
					this.log.debug("The model has notified himself to the public, it is " + request.modelId.toString());
				}

				this.modelId = request.modelId;
				RemoteModelEvent event = new RemoteModelEvent();
				event.eventType = RemoteModelEvent.MODEL_FOUND;
				event.when = System.currentTimeMillis();

				// Notifies all model change listeners of the event
				this.notifyModelChangeListeners(event);
			}

		}

		// Dispatch to the receivers registered for the message type
		if (this.log.isDebugEnabled()) {
			this.log.debug("Message is dispatched to registered receivers");
		}
		List<Receiver> receivers = this.registeredReceivers.get(object.getClass());
		if (receivers != null) {
			for (Receiver receiver : receivers) {
				try {
					receiver.receive(object, this.buildIdFromAddress(message.getSrc()));
				} catch (Exception e) {
					// Protect ourselves from failing receivers: log the exception
					// and move on to the next receiver.
					this.log.error("Unchecked exception in receiver " + receiver + ", moving on.", e);
				}
			}
		}
	}

	/**
	 * Broadcast to all clients a message to identify the model on this group. The message is broadcasted only if the model
	 * endpoint is unknown.
	 * 
	 * We are interested in the first model which replies, so this message should be sent only when really needed.
	 * 
	 * @throws Exception if something goes wrong while searching the model, mainly due some problem with the underlying network
	 *         layers.
	 */
	@Override
	public void findModel() throws Exception {
		if (this.modelId == null) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Broadcasting a request to identify the model on this group");
			}

			FindModelMessage message = new FindModelMessage();
			message.type = FindModelMessage.MODEL_REQUEST;
			this.broadcast(message);
		} else {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Model is already known as id " + this.modelId + ". Action aborted.");
			}

		}
	}

	/**
	 * @return returns the identifier associated to the model host
	 * 
	 */
	@Override
	public RemoteId getModelId() {
		return this.modelId;
	}

	/**
	 * Resets the model endpoint identifier. This usually happens when the model leaves the view (or if we believe it has been
	 * accidentally excluded from the view for any reason). The identifier is discarded only if we are not the model.
	 */
	@Override
	public void forgetModel() {
		if (!this.isModel) {
			this.modelId = null;
		}
	}

	/**
	 * @return the collection of currently known remote ids.
	 */
	@Override
	public List<RemoteId> getKnownIds() {
		View view = this.channel.getView();
		if (this.log.isDebugEnabled()) {
			this.log.debug("Requested the collection of know remote ids : " + view.printDetails());
		}

		List<RemoteId> result = new ArrayList<RemoteId>();
		for (Address address : view.getMembers()) {
			JGroupsRemoteId id = new JGroupsRemoteId();
			id.address = address;
			result.add(id);
		}

		return result;
	}

	/**
	 * Sets the modelId to modelId. If modelId is null, it has the same effect of calling forgetModel()
	 * 
	 * @param modelId
	 */
	void setModelId(RemoteId modelId) {
		this.modelId = modelId;
	}

	/**
	 * @return true if this transceiver is running on top of a model, false otherwise
	 */
	@Override
	public boolean isModelHost() {
		return this.isModel;
	}

	public byte[] getState() {
		this.log.warn("Returning a null state");
		return null;
	}

	public void setState(byte[] state) {
		this.log.warn("Discarding a request to set state to " + state);

	}

	/**
	 * Performs a graceful shutdown of this transceiver. The transceiver is unusable after this calls.
	 */
	@Override
	public void dispose() {
		if (this.adapter != null) {
			this.adapter.stop();
		}
		if (this.channel != null) {
			this.channel.close();
		}
	}

	/**
	 * @return a RemoteId object corresponding to the given address.
	 * @param address
	 */
	private RemoteId buildIdFromAddress(Address address) {
		JGroupsRemoteId id = new JGroupsRemoteId();
		id.address = address;
		return id;
	}

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder("JGroupsTransceiver (hash:");
		strb.append(this.hashCode());
		strb.append(",isModel:");
		strb.append(this.isModel);
		strb.append(",modelId:");
		strb.append(this.modelId == null ? "null" : this.modelId.toString());
		strb.append(",channel:");
		strb.append(this.channel == null ? "null" : this.channel.toString());
		strb.append(")");
		return strb.toString();
	}

}
