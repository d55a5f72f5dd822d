package stubs.host;

import it.dalreren.stamps.factories.TransceiverRegistry;
import it.dalreren.stamps.impl.remote.CommandMessage;
import it.dalreren.stamps.impl.remote.DispatchMessage;
import it.dalreren.stamps.impl.remote.ViewMessage;
import it.dalreren.stamps.remote.Receiver;
import it.dalreren.stamps.remote.RemoteId;
import it.dalreren.stamps.remote.StampsMessage;
import it.dalreren.stamps.remote.Transceiver;

import java.beans.PropertyChangeEvent;

/**
 * STAND-IN for the remote model application: it joins the group as the model, answers each {@link CommandMessage} by
 * broadcasting a {@link DispatchMessage} for the same model key, whose event carries the command's name as property and
 * its data as new value, and prints each {@link ViewMessage}. It runs until it is stopped.
 * 
 * Argument: the JGroups stack configuration.
 */
public class ModelApplication implements Receiver {

	private final Transceiver transceiver;

	public ModelApplication(Transceiver transceiver) {
		this.transceiver = transceiver;
	}

	public static void main(String[] args) throws Exception {
		TransceiverRegistry registry = TransceiverRegistry.getInstance();
		registry.setModel(true);
		registry.setFindModelOnInit(false);
		registry.setConfigurationResource(args[0]);
		Transceiver transceiver = registry.getJGroupsTransceiver();
		ModelApplication model = new ModelApplication(transceiver);
		transceiver.registerReceiver(CommandMessage.class, model);
		transceiver.registerReceiver(ViewMessage.class, model);
		System.out.println("Model is up as " + transceiver.getModelId());
	}

	public void receive(StampsMessage message, RemoteId fromId) {
		System.out.println("Model received " + message + " from " + fromId);
		if (message instanceof CommandMessage) {
			CommandMessage command = (CommandMessage) message;
			DispatchMessage dispatch = new DispatchMessage();
			dispatch.modelKey = command.modelKey;
			dispatch.event = new PropertyChangeEvent(this, command.commandName, null, command.data);
			try {
				this.transceiver.broadcast(dispatch);
			} catch (Exception e) {
				System.out.println("Unable to dispatch " + dispatch + ": " + e);
			}
		}
	}
}
