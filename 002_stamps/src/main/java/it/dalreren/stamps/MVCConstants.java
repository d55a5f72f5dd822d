package it.dalreren.stamps;

/**
 * Constants shared by the classes of the MVC framework.
 * 
 */
public interface MVCConstants {

}
