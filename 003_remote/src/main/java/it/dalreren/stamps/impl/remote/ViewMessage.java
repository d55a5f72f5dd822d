package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.StampsMessage;

/**
 * Represents the change in a stamps model application run-time 
 * model view. This kind of event must be propagated to
 * application external to the model.
 *
 */
public class ViewMessage implements StampsMessage {

	/**
	 * A new controller is joining the model.
	 */
	public static final int VIEW_JOINING = 1;
	
	/**
	 * A controller is leaving the model.
	 */
	public static final int VIEW_LEAVING = 2;
	
	/**
	 * Refreshing the view of the currently connected controllers.
	 */
	public static final int VIEW_REFRESHING = 3;
	
	/**
	 * The name of the model
	 */
	public String modelKey;
	
	/**
	 * The type of the change to the view.
	 */
	public int eventType;
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ViewMessage (type:");
		sb.append(getTypeDesc());
		sb.append(",modelKey:");
		sb.append(modelKey);
		sb.append(")");
		return sb.toString();
	}
	
	private String getTypeDesc() {
		String res = null;
		switch (eventType) {
		case VIEW_JOINING : res = "VIEW_JOINING"; break;
		case VIEW_LEAVING : res = "VIEW_LEAVING"; break;
		case VIEW_REFRESHING : res = "VIEW_REFRESHING"; break;
		}
		
		return res;
	}
}
