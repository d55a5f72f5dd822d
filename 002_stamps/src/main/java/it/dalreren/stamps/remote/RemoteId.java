package it.dalreren.stamps.remote;

/**
 * Generic remote identifier. In order to send a message out to a remote endpoint, it is necessary to specify a remote id, which
 * has different implementation according to the actual remote transceiver used.
 * 
 * 
 */
public interface RemoteId {

}
