package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.remote.RemoteId;

import java.io.Serializable;

import org.jgroups.Address;

/**
 * {@link RemoteId} of an endpoint of a {@link JGroupsTransceiver}: the JGroups address of its channel. It is serializable
 * because it travels inside the model search response.
 * 
 */
@SuppressWarnings("serial")
public class JGroupsRemoteId implements RemoteId, Serializable {

	/**
	 * The JGroups address of the endpoint.
	 */
	Address address;

	@Override
	public String toString() {
		StringBuilder strb = new StringBuilder();
		strb.append("JGroupsRemoteId (address:");
		strb.append(this.address);
		strb.append(")");
		return strb.toString();
	}
}
