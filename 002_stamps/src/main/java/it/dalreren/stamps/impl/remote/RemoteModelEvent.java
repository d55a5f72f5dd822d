package it.dalreren.stamps.impl.remote;

import java.util.Date;

/**
 * RemoteModelEvent describes an event that occurred on the model endpoint of a jgroups transceiver.
 * 
 * The model endpoint can be unavailable if it has crashed, closed or some other problem prevents the client node from locating
 * it within the view.
 * 
 */
public class RemoteModelEvent {
	public static final int MODEL_GONE = 1;
	public static final int MODEL_FOUND = 2;

	public int eventType;
	public long when; // timestamp


	
	@Override
	public String toString(){
		StringBuilder strb = new StringBuilder();
		strb.append("RemoteModelEvent (type:");
		strb.append(this.eventType == MODEL_FOUND ? "MODEL_FOUND" : "MODEL_GONE");
		strb.append(",when:");
		strb.append(new Date(this.when));
		strb.append(")");
		return strb.toString();
	}

}
