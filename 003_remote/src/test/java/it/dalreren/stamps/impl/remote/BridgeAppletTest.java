/*
 * Tests BridgeApplet between a page and a model transceiver in one JVM. Before each test the model
 * starts with one receiver that queues every CommandMessage and ViewMessage. Then the applet gets
 * a proxy stub for its parameters and runs init, and the JSObject window records each JavaScript
 * call the applet makes. The tests trace a subscription, a command and a dispatch, and check that
 * a listener answering false stops one dispatch.
 */
package it.dalreren.stamps.impl.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.dalreren.stamps.DispatcherListener;
import it.dalreren.stamps.factories.TransceiverRegistry;
import it.dalreren.stamps.impl.AppletDispatcher;
import it.dalreren.stamps.remote.Receiver;
import it.dalreren.stamps.remote.RemoteId;
import it.dalreren.stamps.remote.StampsMessage;

import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JLabel;

import netscape.javascript.JSObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * BridgeApplet in a page stand-in, and a model transceiver in the same JVM, on an in-process stack.
 */
@SuppressWarnings("deprecation")
public class BridgeAppletTest {

	private static final String STACK = "SHARED_LOOPBACK:PING(timeout=500;num_initial_members=2):pbcast.NAKACK:UNICAST:pbcast.STABLE:pbcast.GMS";

	/**
	 * Both message types share this queue, so the polls take them in arrival order: the joining
	 * ViewMessage first, then the command.
	 */
	private final BlockingQueue<StampsMessage> toModel = new LinkedBlockingQueue<StampsMessage>();
	private JGroupsTransceiver model;
	private BridgeApplet applet;
	private JSObject window;

	@Before
	public void startModelAndApplet() throws Exception {
		this.model = new JGroupsTransceiver(STACK, true, false);
		Receiver queue = new Receiver() {
			public void receive(StampsMessage message, RemoteId fromId) {
				toModel.add(message);
			}
		};
		this.model.registerReceiver(CommandMessage.class, queue);
		this.model.registerReceiver(ViewMessage.class, queue);

		this.applet = new BridgeApplet();
		// The page's <param>s: the only member of the stub that the applet calls.
		this.applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
				new Class<?>[] { AppletStub.class }, new InvocationHandler() {
					// args[0] is the name passed to getParameter, so the stack is returned for
					// transceiver.properties and DEBUG for any other name.
					public Object invoke(Object proxy, Method method, Object[] args) {
						return "transceiver.properties".equals(args[0]) ? STACK : "DEBUG";
					}
				}));
		// getWindow returns one static window for any applet, so calls pile up across tests;
		// clearing the list before init puts the applet's first call at index 0.
		this.window = JSObject.getWindow(this.applet);
		this.window.calls.clear();
		this.applet.init();
	}

	@After
	public void stopAll() {
		this.applet.destroy();
		this.model.dispose();
	}

	@Test
	public void pageAndModelTalkThroughTheApplet() throws Exception {
		assertEquals("_initDispatcher", this.window.calls.get(0)[0]);

		this.applet.setModelKeyBeingUsed("orders", true);
		ViewMessage joining = (ViewMessage) this.toModel.poll(10, TimeUnit.SECONDS);
		assertEquals(ViewMessage.VIEW_JOINING, joining.eventType);
		assertEquals("orders", joining.modelKey);

		assertTrue(this.applet.sendCommand("SaveOrder", "order 7", "orders"));
		CommandMessage command = (CommandMessage) this.toModel.poll(10, TimeUnit.SECONDS);
		assertEquals("SaveOrder", command.commandName);
		assertEquals("order 7", command.data);

		// Only orders is subscribed, and awaitDispatch accepts exactly one _dispatch call, so the
		// stock event must produce none.
		this.dispatch("stock", "ignored");
		this.dispatch("orders", "saved");
		Object[] call = this.awaitDispatch();
		// JSObject.call stores the function name at index 0, so the model key is at index 1 and
		// the event at index 2.
		assertEquals("orders", call[1]);
		assertEquals("saved", ((PropertyChangeEvent) call[2]).getNewValue());

		// T, D, M and E all turn green once the model is found and the dispatch is over.
		long end = System.currentTimeMillis() + 10000;
		while (this.greenLabels() < 4) {
			assertTrue("status labels not all green", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void aListenerAnsweringFalseStopsADispatch() throws Exception {
		// This second dispatcher calls into the same shared window, so its _dispatch calls appear
		// in the same list.
		AppletDispatcher dispatcher = new AppletDispatcher(TransceiverRegistry.getInstance().getJGroupsTransceiver(),
				this.window);
		dispatcher.registerDispatcherListener(new DispatcherListener<PropertyChangeEvent>() {
			public boolean dispatchAboutToHappen(String modelKey, PropertyChangeEvent data) {
				// Answering false for refused makes AppletDispatcher.receive return before
				// _dispatch, so only accepted reaches the page.
				return !"refused".equals(data.getNewValue());
			}

			public void dispatchHappened(String modelKey, PropertyChangeEvent data) {
			}
		});
		dispatcher.setModelKeyBeingUsed("orders", true);

		this.dispatch("orders", "refused");
		this.dispatch("orders", "accepted");
		assertEquals("accepted", ((PropertyChangeEvent) this.awaitDispatch()[2]).getNewValue());
		// dispose sends VIEW_LEAVING for orders and deregisters the dispatcher.
		dispatcher.dispose();
	}

	private void dispatch(String modelKey, String value) throws Exception {
		DispatchMessage message = new DispatchMessage();
		message.modelKey = modelKey;
		// The property is status, with no old value and the given string as the new value; the
		// model broadcasts the message to the group.
		message.event = new PropertyChangeEvent(this, "status", null, value);
		this.model.broadcast(message);
	}

	/**
	 * Waits for the page's first _dispatch call and checks it is the only one.
	 */
	private Object[] awaitDispatch() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (this.dispatchCalls().isEmpty()) {
			assertTrue("no _dispatch call", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Waits another 200 ms so that any unwanted second call is counted before the size check.
		Thread.sleep(200);
		List<Object[]> dispatches = this.dispatchCalls();
		assertEquals(1, dispatches.size());
		return dispatches.get(0);
	}

	private List<Object[]> dispatchCalls() {
		// Keeps only _dispatch calls, because the window also records _initDispatcher.
		List<Object[]> dispatches = new ArrayList<Object[]>();
		for (Object[] call : this.window.calls) {
			if ("_dispatch".equals(call[0])) {
				dispatches.add(call);
			}
		}
		return dispatches;
	}

	/**
	 * Counts the JLabels placed directly in the content pane whose background equals Color.GREEN.
	 */
	private int greenLabels() {
		int green = 0;
		for (Component component : this.applet.getContentPane().getComponents()) {
			if (component instanceof JLabel && Color.GREEN.equals(component.getBackground())) {
				green++;
			}
		}
		return green;
	}
}
