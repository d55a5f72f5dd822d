package netscape.javascript;

import java.applet.Applet;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the class that the browser's Java plug-in supplies to applets: a page's JavaScript object. There is no
 * browser here, so the page's window only prints each call made on it and keeps it in {@link #calls}. It holds only the
 * members that the project calls.
 */
public class JSObject {

	private static final JSObject WINDOW = new JSObject();

	/**
	 * The calls made on this object, in order: each holds the function's name followed by its arguments.
	 */
	public final List<Object[]> calls = new CopyOnWriteArrayList<Object[]>();

	/**
	 * @return the window of the page that hosts the applet.
	 */
	public static JSObject getWindow(Applet applet) {
		return WINDOW;
	}

	/**
	 * Calls the JavaScript function methodName with the given arguments (null for none).
	 * 
	 * @return what the function returns: always null here.
	 */
	public Object call(String methodName, Object[] args) {
		Object[] call = new Object[args == null ? 1 : args.length + 1];
		call[0] = methodName;
		if (args != null) {
			System.arraycopy(args, 0, call, 1, args.length);
		}
		System.out.println("JavaScript call: " + methodName + (args == null ? "()" : Arrays.toString(args)));
		this.calls.add(call);
		return null;
	}
}
