package stubs.host;

import it.dalreren.stamps.impl.remote.BridgeApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * STAND-IN for the web page and browser that host {@link BridgeApplet}: a window holding the applet, the page's
 * <code>&lt;param&gt;</code>s, and the calls that the page's JavaScript makes once the applet is up. Closing the window
 * stops and destroys the applet, as a browser does when the page is left.
 * 
 * Arguments: transceiver.properties (the JGroups stack), log.properties (the log level), the model key, a command name
 * and its data.
 */
@SuppressWarnings("deprecation")
public class AppletPage implements AppletStub {

	private final String transceiverProperties;
	private final String logProperties;

	public AppletPage(String transceiverProperties, String logProperties) {
		this.transceiverProperties = transceiverProperties;
		this.logProperties = logProperties;
	}

	public static void main(String[] args) throws Exception {
		final BridgeApplet applet = new BridgeApplet();
		applet.setStub(new AppletPage(args[0], args[1]));
		final JFrame frame = new JFrame("BridgeApplet page");
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				frame.dispose();
				System.exit(0);
			}
		});
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.getContentPane().add(applet);
				frame.setSize(480, 80);
				frame.setVisible(true);
			}
		});

		// As the plug-in does, init and start run off the event thread.
		applet.init();
		applet.start();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				frame.validate();
			}
		});

		// What the page's JavaScript does: subscribe to the model, then send it a command.
		applet.setModelKeyBeingUsed(args[2], true);
		System.out.println("sendCommand returned " + applet.sendCommand(args[3], args[4], args[2]));
	}

	public String getParameter(String name) {
		if ("transceiver.properties".equals(name)) {
			return this.transceiverProperties;
		}
		return "log.properties".equals(name) ? this.logProperties : null;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return null;
	}

	public URL getCodeBase() {
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
	}
}
