package it.dalreren.stamps;

/**
 * Listener told of each event that a dispatcher hands on to its controllers.
 * 
 * @param <T> the type of the dispatched data.
 */
public interface DispatcherListener<T> {

	/**
	 * Called before data is dispatched for the model with the given key.
	 * 
	 * @return false to stop this dispatch, true to let it happen.
	 */
	public boolean dispatchAboutToHappen(String modelKey, T data);

	/**
	 * Called after data has been dispatched for the model with the given key.
	 */
	public void dispatchHappened(String modelKey, T data);
}
