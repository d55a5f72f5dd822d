/*
 * Connects a browser page's javascript to the remote model. init sets up an in-memory log, a small
 * status panel, the javascript dispatcher and a non-model JGroups transceiver, then starts a model
 * lookup. Javascript calls setModelKeyBeingUsed and sendCommand, which forward to the
 * AppletDispatcher and to the transceiver. Status labels turn green or red as callbacks arrive:
 * remoteModelChanged drives the model label, and the dispatch callbacks flash the event label.
 * destroy shuts down the executor, the dispatcher and the shared transceiver registry.
 */
package it.dalreren.stamps.impl.remote;

import it.dalreren.stamps.DispatcherListener;
import it.dalreren.stamps.factories.TransceiverRegistry;
import it.dalreren.stamps.impl.AppletDispatcher;
import it.dalreren.stamps.remote.RemoteModelChangeListener;
import it.dalreren.stamps.remote.Transceiver;
import it.dalreren.stamps.util.MVCUtils;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;

/**
 * Applet bridging javascript controllers and the Stamps MVC remote model. It
 * provides:
 * <ul>
 * <li>Connection to the Stamps MVC remote model via a {@link Transceiver}.</li>
 * <li>Support for dispatching events to javascript controllers through an
 * {@link AppletDispatcher}</li>
 * <li>Support for forwarding commands from javascript controllers to the
 * remote model via the transceiver</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class BridgeApplet extends JApplet implements RemoteModelChangeListener,
		DispatcherListener<PropertyChangeEvent> {
	private Transceiver transceiver;
	private Log log;
	/**
	 * Single-thread scheduler used only to delay resetting the event label after a dispatch.
	 */
	private ScheduledExecutorService executor;

	// different status labels to display in the gui.
	private JLabel transStatus;
	private JLabel modelStatus;
	private JLabel dispatcherStatus;
	private JLabel eventStatus;
	private AppletDispatcher appletDispatcher;
	/**
	 * Collects every log line at or above the chosen threshold so the LogConsole button can show
	 * them.
	 */
	private StringWriter logWriter;

	@Override
	public void init() {

		// The level comes from the applet parameter named "log.properties", matched
		// case-insensitively; "debug" gives DEBUG, while "WARN", any other value or a missing
		// parameter leaves INFO.
		Level level = Level.INFO;
		String logLevel = super.getParameter("log.properties");
		if (logLevel != null) {
			if ("DEBUG".equalsIgnoreCase(logLevel)) {
				level = Level.DEBUG;
			} else if ("INFO".equalsIgnoreCase(logLevel)) {
				level = Level.INFO;
			} else if ("ERROR".equalsIgnoreCase(logLevel)) {
				level = Level.ERROR;
			}
		}

		logWriter = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(),
				logWriter);
		appender.setThreshold(level);
		// Attaches the appender to the log4j root logger before anything is logged, so the startup
		// messages below can reach the console buffer.
		BasicConfigurator.configure(appender);
		log = LogFactory.getLog(getClass());

		try {
			// invokeAndWait blocks until the labels are built on the event thread, so the fields
			// exist before setOkStatus is called on them further down.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					createGUI();
				}
			});
		} catch (Exception e1) {
			log.error("Unable to create GUI", e1);
		}
		log.info(">> GUI is ready");

		this.executor = Executors.newSingleThreadScheduledExecutor();
		log.info(">> Executor Service is ready");

		// The page must define a _initDispatcher function; the same window object is later handed
		// to the AppletDispatcher.
		JSObject jsObject = JSObject.getWindow(this);
		jsObject.call("_initDispatcher", null);
		log.info(">> Javascript dispatcher is ready");

		TransceiverRegistry registry = TransceiverRegistry.getInstance();
		// The transceiver is built as a non-model client that does not search on construction; the
		// lookup is started below only after this applet is registered as a listener, so a
		// MODEL_FOUND answer cannot arrive before anyone hears it.
		registry.setModel(false);
		registry.setFindModelOnInit(false);
		registry.setConfigurationResource(super.getParameter("transceiver.properties"));

		this.transceiver = null;
		try {
			this.transceiver = registry.getJGroupsTransceiver();
			this.transceiver.registerModelChangeListener(this);
			this.setOkStatus(this.transStatus);
		} catch (Exception e) {
			log.error("Unable to init the Transceiver", e);
		}
		if (this.transceiver != null) {
			log.info(">> Transceiver is ready");

			try {
				this.transceiver.findModel();
				log.info(">> Transceiver is looking for model ...");
			} catch (Exception e) {
				log.error("Unable to lookup stamps-MVC model", e);
			}
		}

		// Left null when the transceiver could not be created; setModelKeyBeingUsed and destroy
		// check for that before using it.
		this.appletDispatcher = null;
		if (transceiver != null) {
			this.appletDispatcher = new AppletDispatcher(transceiver, jsObject);
			log.info(">> Applet dispatcher is ready");
			this.setOkStatus(this.dispatcherStatus);
		}

		if (appletDispatcher != null) {
			// Routes each dispatch through dispatchAboutToHappen and dispatchHappened, which drive
			// the event label.
			this.appletDispatcher.registerDispatcherListener(this);
		}
	}

	@Override
	public void destroy() {
		// Once the executor is shut down, dispatchHappened stops scheduling label resets.
		executor.shutdown();

		if (this.appletDispatcher != null) {
			appletDispatcher.dispose();
		}
		// Disposes the registry that handed out the transceiver; the transceiver is not closed
		// directly here.
		TransceiverRegistry.getInstance().dispose();

		try {
			logWriter.close();
		} catch (IOException ioe) {
			// Ignore.
		}

		super.destroy();
	}

	private void createGUI() {
		// GridLayout with a fixed row count works out its own column count, so the fifth
		// component, the log button, gets a fifth column.
		getContentPane().setLayout(new GridLayout(1, 4));

		transStatus = createLabel("T", "Transceiver Status");
		dispatcherStatus = createLabel("D", "Dispatcher Status");
		eventStatus = createLabel("E", "Event transmission icon");
		modelStatus = createLabel("M", "Model presence on the network");

		// Every label starts red except the event label, which stays green while no dispatch is in
		// flight.
		setKoStatus(transStatus);
		setKoStatus(dispatcherStatus);
		setKoStatus(modelStatus);
		setOkStatus(eventStatus);

		getContentPane().add(transStatus);
		getContentPane().add(dispatcherStatus);
		getContentPane().add(modelStatus);
		getContentPane().add(eventStatus);

		JButton logButton = new JButton("LogConsole ...");
		logButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JTextArea textArea = new JTextArea(20, 60);
				textArea.setEditable(false);
				// The buffer is copied when the button is clicked, so the dialog shows a snapshot
				// and newer lines need another click.
				textArea.setText(logWriter.toString());
				JScrollPane scrollPane = new JScrollPane(textArea,
						JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				JOptionPane.showMessageDialog(BridgeApplet.this, new Object[] {
						"Log Console:", scrollPane }, "Stamps Applet LogConsole",
						JOptionPane.INFORMATION_MESSAGE);
			}
		});
		getContentPane().add(logButton);
	}

	/**
	 * Exposes to the javascript layer the ability to subscribe/unsubscribe from
	 * model differences.
	 */
	public void setModelKeyBeingUsed(String modelKey, boolean runtimeModel) {
		if (log.isDebugEnabled()) {
			log.debug(String.format(
					"Js notifies its usage of model %s (runtimeModel:%s)",
					modelKey, runtimeModel));
		}

		// Silently ignored when the dispatcher could not be created.
		if (this.appletDispatcher != null) {
			this.appletDispatcher.setModelKeyBeingUsed(modelKey, runtimeModel);
		}
	}

	/**
	 * Exposes to the javascript layer the ability to send commands to the Java
	 * side of the run-time model controller.
	 */
	public boolean sendCommand(String commandName, Object data, String modelKey) {
		if (log.isDebugEnabled()) {
			log.debug("Data is " + data + "(class:"
					+ (data == null ? "null" : data.getClass().getName()) + ")");
		}

		// Any failure is logged and reported to javascript as false instead of being thrown across
		// the bridge.
		try {
			MVCUtils.sendCommand(this.transceiver, commandName, data, modelKey);
		} catch (Exception e) {
			log.error("Unable to send command " + commandName, e);
			return false;
		}

		return true;
	}

	public void remoteModelChanged(RemoteModelEvent e) {
		// Event types other than these two leave the label unchanged.
		if (e.eventType == RemoteModelEvent.MODEL_FOUND) {
			setOkStatus(this.modelStatus);
		} else if (e.eventType == RemoteModelEvent.MODEL_GONE) {
			setKoStatus(this.modelStatus);
		}
	}

	/**
	 * Called just before an event produced by the remote model controller is
	 * dispatched to javascript controllers.
	 */
	public boolean dispatchAboutToHappen(String modelKey, PropertyChangeEvent data) {
		// Always lets the dispatch proceed; the red label marks an event in flight.
		setKoStatus(this.eventStatus);
		return true;
	}

	/**
	 * Called after an event produced by the remote model controller has been
	 * dispatched to javascript controllers.
	 */
	public void dispatchHappened(String modelKey, PropertyChangeEvent data) {
		// The label turns green again 200 ms after the dispatch, so each event shows as a brief
		// red flash; once the executor is shut down it would reject the task, hence the check.
		if (!executor.isShutdown()) {
			executor.schedule(new Runnable() {
				public void run() {
					setOkStatus(eventStatus);
				}
			}, 200, TimeUnit.MILLISECONDS);
		}
	}

	private JLabel createLabel(String text, String toolTipText) {
		JLabel label = new JLabel(text);
		// The label must be opaque, or its background colour is not painted.
		label.setOpaque(true);
		label.setToolTipText(toolTipText);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		return label;
	}

	private void setOkStatus(final JLabel label) {
		// Posted to the event thread because callers include transceiver and executor threads.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setBackground(Color.GREEN);
			}
		});
	}

	private void setKoStatus(final JLabel label) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setBackground(Color.RED);
			}
		});
	}

}
