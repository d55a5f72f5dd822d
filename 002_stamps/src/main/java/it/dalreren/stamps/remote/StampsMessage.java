package it.dalreren.stamps.remote;

import java.io.Serializable;

/**
 * Base interface for messages sent between clients and models
 * 
 */
public interface StampsMessage extends Serializable {

}
