package it.dalreren.stamps.impl;

import it.dalreren.stamps.DispatcherListener;
import it.dalreren.stamps.impl.remote.DispatchMessage;
import it.dalreren.stamps.impl.remote.ViewMessage;
import it.dalreren.stamps.remote.Receiver;
import it.dalreren.stamps.remote.RemoteId;
import it.dalreren.stamps.remote.StampsMessage;
import it.dalreren.stamps.remote.Transceiver;

import java.beans.PropertyChangeEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Hands the events of the remote model on to the javascript controllers of the page hosting the applet. The page
 * subscribes to one run-time model at a time; each {@link DispatchMessage} for that model is passed to the page's
 * javascript function <code>_dispatch</code>, with the model key and the event.
 * 
 */
public class AppletDispatcher implements Receiver {

	private Transceiver transceiver;
	private JSObject jsObject;

	/**
	 * The key of the run-time model the page is subscribed to, null if none.
	 */
	private volatile String modelKey;

	private List<DispatcherListener<PropertyChangeEvent>> listeners;
	private Log log;

	/**
	 * Creates a dispatcher receiving the {@link DispatchMessage}s of the transceiver.
	 * 
	 * @param transceiver the transceiver connected to the model.
	 * @param jsObject the window of the page hosting the applet.
	 */
	public AppletDispatcher(Transceiver transceiver, JSObject jsObject) {
		this.transceiver = transceiver;
		this.jsObject = jsObject;
		this.listeners = new CopyOnWriteArrayList<DispatcherListener<PropertyChangeEvent>>();
		this.log = LogFactory.getLog(this.getClass());
		this.transceiver.registerReceiver(DispatchMessage.class, this);
	}

	public void registerDispatcherListener(DispatcherListener<PropertyChangeEvent> listener) {
		this.listeners.add(listener);
	}

	/**
	 * Subscribes the page to the run-time model with the given key if runtimeModel is true, after leaving the model used
	 * before. If runtimeModel is false, the page only leaves the model used before.
	 */
	public synchronized void setModelKeyBeingUsed(String modelKey, boolean runtimeModel) {
		if (this.modelKey != null) {
			this.sendViewMessage(ViewMessage.VIEW_LEAVING, this.modelKey);
		}
		this.modelKey = runtimeModel ? modelKey : null;
		if (runtimeModel) {
			this.sendViewMessage(ViewMessage.VIEW_JOINING, modelKey);
		}
	}

	private void sendViewMessage(int eventType, String modelKey) {
		ViewMessage message = new ViewMessage();
		message.eventType = eventType;
		message.modelKey = modelKey;
		try {
			this.transceiver.sendToModel(message);
		} catch (Exception e) {
			this.log.error("Unable to send " + message, e);
		}
	}

	@Override
	public void receive(StampsMessage message, RemoteId fromId) {
		DispatchMessage dispatch = (DispatchMessage) message;
		String key = this.modelKey;
		if (key == null || !key.equals(dispatch.modelKey)) {
			return;
		}

		for (DispatcherListener<PropertyChangeEvent> listener : this.listeners) {
			if (!listener.dispatchAboutToHappen(key, dispatch.event)) {
				if (this.log.isDebugEnabled()) {
					this.log.debug("Dispatch of " + dispatch + " stopped by " + listener);
				}
				return;
			}
		}
		this.jsObject.call("_dispatch", new Object[] { key, dispatch.event });
		for (DispatcherListener<PropertyChangeEvent> listener : this.listeners) {
			listener.dispatchHappened(key, dispatch.event);
		}
	}

	/**
	 * Leaves the model in use and stops receiving its events.
	 */
	public synchronized void dispose() {
		if (this.modelKey != null) {
			this.sendViewMessage(ViewMessage.VIEW_LEAVING, this.modelKey);
			this.modelKey = null;
		}
		this.transceiver.deregisterReceiver(DispatchMessage.class, this);
	}
}
