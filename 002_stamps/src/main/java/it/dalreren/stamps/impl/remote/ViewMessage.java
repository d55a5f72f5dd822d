package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.StampsMessage;

/**
 * ViewMessage is sent by a remote client to the model in order to specify some basic information, such as the model key for
 * which the client is running.
 * 
 */
public class ViewMessage implements StampsMessage {

	/**
	 * Represent the event of a new view/client joining this view
	 */
	public static final int VIEW_JOINING = 1;

	/**
	 * Represent the event of an existing view/client leaving this view
	 */
	public static final int VIEW_LEAVING = 2;

	/**
	 * Reprensent the event of an existing view/client requesting a refresh of this view
	 */
	public static final int VIEW_REFRESHING = 3;

	/**
	 * The identifier of the model whose changes the current view is interested in receiving.
	 * 
	 */
	public String modelKey;

	/**
	 * The type of event that occurred to the view.
	 */
	public int eventType;

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append("ViewMessage (type:");
		strb.append(this.getTypeDesc());
		strb.append(",modelKey:");
		strb.append(this.modelKey);
		strb.append(")");
		return strb.toString();
	}

	private String getTypeDesc() {
		String desc = null;
		switch (this.eventType) {
		case VIEW_JOINING:
			desc = "VIEW_JOINING";
			break;
		case VIEW_LEAVING:
			desc = "VIEW_LEAVING";
			break;
		case VIEW_REFRESHING:
			desc = "VIEW_REFRESHING";
			break;
		}

		return desc;
	}
}
