package it.dalreren.stamps.remote;

import it.dalreren.stamps.impl.remote.RemoteModelEvent;

/**
 * Handler for model change notification, invoked whenever the model endpoint is found or gone.
 * 
 *
 */
public interface RemoteModelChangeListener {
	public void remoteModelChanged(RemoteModelEvent event);
	
}
