package it.dalreren.stamps.factories;

import it.dalreren.stamps.impl.remote.JGroupsTransceiver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds the one transceiver of this process. The transceiver is built on the first request, from the settings given
 * before it.
 * 
 */
public class TransceiverRegistry {

	private static final TransceiverRegistry INSTANCE = new TransceiverRegistry();

	/**
	 * True if the transceiver runs on top of the model.
	 */
	private boolean model;

	/**
	 * True if the transceiver looks for the model as soon as it is built.
	 */
	private boolean findModelOnInit;

	/**
	 * The JGroups stack configuration: a resource, file or URL name, or a protocol string.
	 */
	private String configurationResource;

	private JGroupsTransceiver transceiver;

	private Log log;

	private TransceiverRegistry() {
		this.log = LogFactory.getLog(this.getClass());
	}

	/**
	 * @return the registry of this process.
	 */
	public static TransceiverRegistry getInstance() {
		return INSTANCE;
	}

	public synchronized void setModel(boolean model) {
		this.model = model;
	}

	public synchronized void setFindModelOnInit(boolean findModelOnInit) {
		this.findModelOnInit = findModelOnInit;
	}

	public synchronized void setConfigurationResource(String configurationResource) {
		this.configurationResource = configurationResource;
	}

	/**
	 * @return the transceiver of this process, built from the current settings on the first call.
	 * @throws Exception if the transceiver can't join the group.
	 */
	public synchronized JGroupsTransceiver getJGroupsTransceiver() throws Exception {
		if (this.transceiver == null) {
			if (this.log.isDebugEnabled()) {
				this.log.debug("Building the transceiver from " + this.configurationResource + " (model:" + this.model + ")");
			}
			this.transceiver = new JGroupsTransceiver(this.configurationResource, this.model, this.findModelOnInit);
		}
		return this.transceiver;
	}

	/**
	 * Disposes the transceiver and forgets it: the next request builds a new one.
	 */
	public synchronized void dispose() {
		if (this.transceiver != null) {
			this.transceiver.dispose();
			this.transceiver = null;
		}
	}
}
