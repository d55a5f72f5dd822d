package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.StampsMessage;

/**
 * Represents a command sent by a remote controller to the model.
 */
public class CommandMessage implements StampsMessage {

	/**
	 * The model key for which the command is sent.
	 */
	public String modelKey;

	/**
	 * Name of the command
	 */
	public String commandName;

	/**
	 * Data associated with the command
	 */
	public Object data;

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CommandMessage (name:");
		sb.append(commandName);
		sb.append(",modelKey:");
		sb.append(modelKey);
		sb.append(")");
		return sb.toString();
	}
}
