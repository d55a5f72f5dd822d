package it.dalreren.stamps.impl.remote;

import java.util.Date;

/**
 * An event happened on the model.
 */
public class RemoteModelEvent {

	/**
	 * The model has left the group.
	 */
	public static final int MODEL_GONE = 1;
	
	/**
	 * The model has been found.
	 */
	public static final int MODEL_FOUND = 2;	
	
	/**
	 * Type of this event
	 */
	public int eventType;
	
	/**
	 * Time at which this event occurred.
	 */
	public long when;
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RemoteModelEvent (type:");
		sb.append(eventType == MODEL_FOUND ? "MODEL_FOUND" : "MODEL_GONE");
		sb.append(",when:");
		sb.append(new Date(when));
		sb.append(")");
		return sb.toString();
	}
}
