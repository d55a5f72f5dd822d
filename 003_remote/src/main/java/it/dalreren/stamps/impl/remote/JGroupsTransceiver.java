/*
 * Sends and receives StampsMessage objects over one JGroups channel joined to the group named by
 * CHANNEL_NAME, and tracks which member hosts the model. Incoming messages reach receive through a
 * PullPushAdapter. receive first handles model lookup requests and answers, then hands the message
 * to the receivers registered for its exact class. A process built as the model knows its own id
 * at once; others learn it from the first MODEL_RESPONSE, and JGroupsMembers clears it when the
 * model leaves the view. Model change listeners hear of both transitions, and dispose stops the
 * adapter and closes the channel.
 */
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
 * {@link Transceiver} implementation using a JGroups set of channels.
 */
public class JGroupsTransceiver implements Transceiver, MessageListener {
	public static final String CHANNEL_NAME = "StampsChannel";

	private Channel channel;
	private PullPushAdapter adapter;
	/**
	 * Keyed by concrete message class; each list is copy-on-write so receive can iterate it while
	 * receivers are added or removed.
	 */
	private Map<Class<?>, List<Receiver>> registeredReceivers;
	private List<RemoteModelChangeListener> modelChangeListeners;
	/**
	 * Null until a model is known; on the model host it is set once in init and forgetModel never
	 * clears it.
	 */
	private RemoteId modelId;
	private boolean isModel;

	private String props;
	private Element propsE;
	private Log log;

	/**
	 * Creates a new {@link Transceiver} using the JGroups protocol stack
	 * specified by the given {@link String}.
	 */
	public JGroupsTransceiver(String props, boolean isModel,
			boolean modelLookupOnInit) throws Exception {
		this.props = props;
		// The log must be set before init, since init may log through findModel.
		this.log = LogFactory.getLog(this.getClass());
		this.channel = new JChannel(props);
		this.init(isModel, modelLookupOnInit);
	}

	/**
	 * Creates a new {@link Transceiver} using the JGroups protocol stack
	 * specified by the given XML element representation.
	 */
	public JGroupsTransceiver(Element props, boolean isModel,
			boolean modelLookupOnInit) throws Exception {
		this.propsE = props;
		this.log = LogFactory.getLog(this.getClass());
		this.channel = new JChannel(props);
		this.init(isModel, modelLookupOnInit);
	}

	/**
	 * Performs common JGroups initialization.
	 */
	private void init(boolean isModel, boolean modelLookupOnInit)
			throws Exception {

		// With LOCAL off the channel does not deliver this member's own messages back to it, so a
		// member never receives its own broadcasts, such as its own lookup request.
		this.channel.setOpt(Channel.LOCAL, false);
		this.registeredReceivers = new ConcurrentHashMap<Class<?>, List<Receiver>>();
		this.modelChangeListeners = new CopyOnWriteArrayList<RemoteModelChangeListener>();
		this.isModel = isModel;
		// The channel is connected before the adapter is attached and before any lookup, because a
		// broadcast needs a connected channel.
		this.channel.connect(CHANNEL_NAME);
		this.adapter = new PullPushAdapter(this.channel);
		this.adapter.setListener(this);
		this.adapter.addMembershipListener(new JGroupsMembers(this));

		// A client built with modelLookupOnInit false has to call findModel itself, as
		// BridgeApplet does.
		if (isModel) {
			this.modelId = buildIdFromAddress(this.channel.getLocalAddress());
		} else if (modelLookupOnInit) {
			this.findModel();
		}
	}

	public synchronized void registerReceiver(Class<?> klass, Receiver receiver) {
		if (log.isDebugEnabled()) {
			log.debug("Registering receiver " + receiver
					+ " for messages of type " + klass.getName());
		}

		List<Receiver> recvs = null;
		// A list is created only on the first registration for a class; the method is synchronized
		// so two concurrent first registrations cannot overwrite each other's list.
		if (this.registeredReceivers.get(klass) == null) {
			recvs = new CopyOnWriteArrayList<Receiver>();
			this.registeredReceivers.put(klass, recvs);
		}

		recvs = this.registeredReceivers.get(klass);
		recvs.add(receiver);
	}

	public synchronized void deregisterReceiver(Class<?> klass, Receiver receiver) {
		if (log.isDebugEnabled()) {
			log.debug("Deregistering receiver " + receiver
					+ " for messages of type " + klass.getName());
		}

		List<Receiver> recvs = this.registeredReceivers.get(klass);
		if (recvs != null && recvs.contains(receiver)) {
			recvs.remove(receiver);
		}

		// Removing the last receiver drops the class key, so receive returns early for that
		// message type.
		if (recvs != null && recvs.size() == 0) {
			this.registeredReceivers.remove(klass);
		}
	}

	public void registerModelChangeListener(RemoteModelChangeListener listener) {
		if (log.isDebugEnabled()) {
			log.debug("Registering model change listener : " + listener);
		}

		this.modelChangeListeners.add(listener);
	}

	public void deregisterModelChangeListener(RemoteModelChangeListener listener) {
		if (log.isDebugEnabled()) {
			log.debug("Deregistering model change listener : " + listener);
		}

		this.modelChangeListeners.remove(listener);
	}

	void notifyModelChangeListeners(RemoteModelEvent e) {
		if (log.isDebugEnabled()) {
			log.debug("Remote model event " + e + " occurred. Notifying "
					+ this.modelChangeListeners.size() + " listeners.");
		}

		// Listeners run on the thread that called this method, the one delivering the message or
		// the new view.
		for (RemoteModelChangeListener listener : this.modelChangeListeners) {
			listener.remoteModelChanged(e);
		}
	}

	public void broadcast(StampsMessage stampsMessage) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug("Broadcasting message " + stampsMessage);
		}

		// A null destination addresses every member of the group.
		this.channel.send(null, null, stampsMessage);
	}

	public void send(StampsMessage stampsMessage, RemoteId id) throws Exception {
		JGroupsRemoteId rid = (JGroupsRemoteId) id;

		// The target is searched for in the current view; an id whose address has left the group
		// only produces a warning, with no exception.
		Vector v = this.channel.getView().getMembers();
		boolean sent = false;
		for (Object o : v) {
			Address address = (Address) o;
			if (address.equals(rid.address)) {
				if (log.isDebugEnabled()) {
					log.debug("Sending message " + stampsMessage
							+ " to remoteId " + id);
				}
				this.channel.send(address, null, stampsMessage);
				sent = true;
			}
		}

		if (!sent) {
			log.warn("Unable to send message " + stampsMessage
					+ " to remoteId " + id + ". Id is not in the group");
		}
	}

	public void sendToModel(StampsMessage stampsMessage) throws Exception {
		// Without a known model, the message is broadcast to the whole group and a lookup starts,
		// so later calls can reach the model alone once it answers.
		if (this.modelId != null) {
			send(stampsMessage, this.modelId);
		} else {
			broadcast(stampsMessage);
			findModel();
		}
	}

	public void receive(Message message) {
		// Objects that are not a StampsMessage are logged and dropped before any dispatch.
		if (!(message.getObject() instanceof StampsMessage)) {
			log.warn("Spurious message received : " + message);
			return;
		}

		StampsMessage stampsMessage = (StampsMessage) message.getObject();
		if (log.isDebugEnabled()) {
			log.debug("Received a message of type "
					+ stampsMessage.getClass().getName());
		}

		if (stampsMessage instanceof FindModelMessage) {
			FindModelMessage fmodel = (FindModelMessage) stampsMessage;
			// Only the model host answers a request, and it broadcasts the answer, so every client
			// still waiting learns the id from one reply.
			if (fmodel.type == FindModelMessage.MODEL_REQUEST && this.isModel) {
				if (log.isDebugEnabled()) {
					log.debug("Received a model search request and we're the model. Responding ... ");
				}

				FindModelMessage response = new FindModelMessage();
				response.type = FindModelMessage.MODEL_RESPONSE;
				response.modelId = buildIdFromAddress(this.channel
						.getLocalAddress());
				try {
					this.channel.send(null, null, response);
				} catch (Exception e) {
					log.error("Unable to notify that we're the model", e);
				}

			} else if (fmodel.type == FindModelMessage.MODEL_RESPONSE
					&& this.modelId == null) {
				if (log.isDebugEnabled()) {
					log.debug("The model has notified himself to the public, it is "
							+ fmodel.modelId.toString());
				}
				// A response is adopted only while no model is known, so the first answer wins;
				// later duplicates are ignored here but still go to the receivers below.
				this.modelId = fmodel.modelId;

				RemoteModelEvent ev = new RemoteModelEvent();
				ev.eventType = RemoteModelEvent.MODEL_FOUND;
				ev.when = System.currentTimeMillis();
				this.notifyModelChangeListeners(ev);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("Message is dispatched to registered receivers");
		}

		// The lookup uses the exact runtime class, so receivers registered for a superclass or
		// interface are not called; FindModelMessage objects also reach their receivers after the
		// handling above.
		List<Receiver> recvs = this.registeredReceivers.get(stampsMessage
				.getClass());
		if (recvs == null) {
			return;
		}
		for (Receiver r : recvs) {
			try {
				// Each receiver gets a new id wrapping the sender's address.
				r.receive(stampsMessage, buildIdFromAddress(message.getSrc()));
			} catch (Exception e) {
				// do not let a bad receiver to mess up everything.
				log.error("Unchecked exception in receiver " + r
						+ ", moving on.", e);
			}
		}
	}

	public void findModel() throws Exception {
		// With a model already known nothing is sent, so the repeated calls JGroupsMembers makes
		// on view changes send no extra traffic once the model is found.
		if (this.modelId == null) {
			if (log.isDebugEnabled()) {
				log.debug("Broadcasting a request to identify the model on this group");
			}

			FindModelMessage fmodel = new FindModelMessage();
			fmodel.type = FindModelMessage.MODEL_REQUEST;
			this.broadcast(fmodel);
		} else {
			if (log.isDebugEnabled()) {
				log.debug("Model is already known as id " + this.modelId
						+ ". Action aborted.");
			}
		}
	}

	public RemoteId getModelId() {
		return modelId;
	}

	public void forgetModel() {
		// The model host keeps its own id.
		if (!this.isModel) {
			this.modelId = null;
		}
	}

	public List<RemoteId> getKnownIds() {
		// Builds ids for every member of the current view, this member included.
		View v = this.channel.getView();
		if (log.isDebugEnabled()) {
			log.debug("Requested the collection of know remote ids : "
					+ v.printDetails());
		}

		List<RemoteId> ids = new ArrayList<RemoteId>();
		for (Object o : v.getMembers()) {
			Address address = (Address) o;
			JGroupsRemoteId rid = new JGroupsRemoteId();
			rid.address = address;
			ids.add(rid);
		}

		return ids;
	}

	/**
	 * Non-interface API to set the current model to a remote process.
	 * <strong>Should not be used by implementations of the
	 * {@link Transceiver} contract.</strong>
	 */
	void setModelId(RemoteId modelId) {
		this.modelId = modelId;
	}

	public boolean isModelHost() {
		return this.isModel;
	}

	public byte[] getState() {
		// state transfer is not supported.
		log.warn("Returning a null state");
		// State transfer is not supported; setState likewise discards what it is given.
		return null;
	}

	public void setState(byte[] bytes) {
		// state transfer is not supported.
		log.warn("Discarding a request to set state to " + bytes);
	}

	public void dispose() {
		// The adapter is stopped before the channel is closed, so it no longer reads from the
		// channel.
		if (this.adapter != null) {
			this.adapter.stop();
		}

		if (this.channel != null) {
			this.channel.close();
		}
	}

	/**
	 * Creates a {@link RemoteId} with the given JGroups {@link Address}.
	 */
	private RemoteId buildIdFromAddress(Address address) {
		JGroupsRemoteId id = new JGroupsRemoteId();
		id.address = address;
		return id;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(
				"JGroupsTransceiver (hash:").append(hashCode()).append(
				",isModel:").append(this.isModel).append(",modelId:").append(
				this.modelId == null ? "null" : this.modelId.toString())
				.append(",channel:").append(
						this.channel == null ? "null" : this.channel.toString())
				.append(")");
		return sb.toString();
	}
}
