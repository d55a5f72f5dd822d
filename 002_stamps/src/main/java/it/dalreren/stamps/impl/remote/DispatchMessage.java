package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.StampsMessage;

import java.beans.PropertyChangeEvent;

/**
 * Represents an event produced by the remote model, dispatched to controllers
 * living outside the model application.
 */
public class DispatchMessage implements StampsMessage {

	/**
	 * The dispatched event
	 */
	public PropertyChangeEvent event;
	
	/**
	 * The model key for which the event is dispatched.
	 */
	public String modelKey;
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DispatchMessage (event:");
		sb.append(event);
		sb.append(",modelKey:");
		sb.append(modelKey);
		sb.append(")");
		return sb.toString();
	}
}
