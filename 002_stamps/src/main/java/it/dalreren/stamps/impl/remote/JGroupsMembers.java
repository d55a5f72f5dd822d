/*
 * Reacts to each group membership change seen by the transceiver: when a model address is known
 * and is missing from the new view, it clears that id and tells model change listeners the model
 * is gone; when no model is known yet, it broadcasts a fresh model lookup so that a newly joined
 * member can answer.
 */
package it.dalreren.stamps.impl.remote;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jgroups.View;
import org.jgroups.blocks.MembershipListenerAdapter;

/**
 * Helper MembershipListener to monitor group changes for the model process.
 */
class JGroupsMembers extends MembershipListenerAdapter {
	private JGroupsTransceiver transceiver;
	private Log log;

	public JGroupsMembers(JGroupsTransceiver transceiver) {
		this.transceiver = transceiver;
		log = LogFactory.getLog(this.getClass());
	}

	public void viewAccepted(View view) {
		if (log.isDebugEnabled()) {
			log.debug("A new view has been submitted : " + view.printDetails());
		}

		// forgetModel leaves the id in place when this process hosts the model, but listeners are
		// still sent MODEL_GONE in that branch.
		if (transceiver.getModelId() != null) {
			JGroupsRemoteId rid = (JGroupsRemoteId) transceiver.getModelId();
			if (!view.containsMember(rid.address)) {
				log.warn("Ayeee, the model is gone!");
				this.transceiver.forgetModel();

				RemoteModelEvent ev = new RemoteModelEvent();
				ev.eventType = RemoteModelEvent.MODEL_GONE;
				ev.when = System.currentTimeMillis();
				this.transceiver.notifyModelChangeListeners(ev);
			}
		} else {
			log.debug("Querying the newcomer if he is the model");
			try {
				this.transceiver.findModel();
			} catch (Exception e) {
				log.error("Unable to query the newcomer if he is the model", e);
			}
		}
	}
}
