package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.RemoteId;
import it.dalreren.stamps.remote.StampsMessage;

/**
 * Represents either a request to search for JVMs hosting the model or a
 * response to such request.
 */
public class FindModelMessage implements StampsMessage {

	/**
	 * This message represents a request for the model.
	 */
	public static final int MODEL_REQUEST = 1;
	
	/**
	 * This message represents a response for a previous request.
	 */
	public static final int MODEL_RESPONSE = 2;
	
	/**
	 * Type of this message
	 */
	public int type;
	
	/**
	 * Represents the RemoteId of the process hosting
	 * the model (for the answer).
	 */
	public RemoteId modelId;
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("FindModelMessage (type:");
		sb.append(type == MODEL_REQUEST ? "MODEL_REQUEST" : "MODEL_RESPONSE");
		sb.append(",modelId:"); 
		sb.append(modelId);
		sb.append(")");
		return sb.toString();
	}
}
