/*
 * Runs a model transceiver and a view transceiver in one JVM on a loopback stack. Before each test
 * the registry is configured and then asked for the view; each test builds its model directly.
 * After each test both are disposed, so the registry builds a fresh view next time. The tests
 * cover finding and losing the model, delivering a command only to registered receivers, and a
 * receiver that deregisters itself during delivery.
 */
package it.dalreren.stamps.impl.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.dalreren.stamps.factories.TransceiverRegistry;
import it.dalreren.stamps.remote.Receiver;
import it.dalreren.stamps.remote.RemoteId;
import it.dalreren.stamps.remote.RemoteModelChangeListener;
import it.dalreren.stamps.remote.StampsMessage;
import it.dalreren.stamps.util.MVCUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A model transceiver and the registry's view transceiver in one JVM, on an in-process stack.
 */
public class JGroupsTransceiverTest {

	/**
	 * In-process stack: nothing leaves the JVM.
	 */
	public static final String STACK = "SHARED_LOOPBACK:PING(timeout=500;num_initial_members=2):pbcast.NAKACK:UNICAST:pbcast.STABLE:pbcast.GMS";

	private JGroupsTransceiver model;
	private JGroupsTransceiver view;

	@Before
	public void buildView() throws Exception {
		TransceiverRegistry registry = TransceiverRegistry.getInstance();
		// These settings must come before getJGroupsTransceiver, because the registry reads them
		// only on its first build and then returns the same transceiver.
		registry.setModel(false);
		registry.setFindModelOnInit(false);
		registry.setConfigurationResource(STACK);
		this.view = registry.getJGroupsTransceiver();
	}

	@After
	public void disposeAll() {
		// Disposing through the registry also forgets the view, so the next @Before builds a new
		// one.
		TransceiverRegistry.getInstance().dispose();
		// This is null when the test has already disposed the model itself.
		if (this.model != null) {
			this.model.dispose();
		}
	}

	@Test
	public void viewFindsTheModelAndSeesItGo() throws Exception {
		// Polling with a timeout lets each assertion wait for its event; a null after ten seconds
		// fails the assertion.
		final BlockingQueue<Integer> events = new LinkedBlockingQueue<Integer>();
		this.view.registerModelChangeListener(new RemoteModelChangeListener() {
			public void remoteModelChanged(RemoteModelEvent event) {
				events.add(event.eventType);
			}
		});

		// The model joins after the view: the new group view makes the view look for it.
		this.model = new JGroupsTransceiver(STACK, true, false);
		assertEquals(Integer.valueOf(RemoteModelEvent.MODEL_FOUND), events.poll(10, TimeUnit.SECONDS));
		// JGroupsRemoteId declares no equals, so the ids are compared through toString, which
		// prints the address.
		assertEquals(this.model.getModelId().toString(), this.view.getModelId().toString());
		assertTrue(this.model.isModelHost());

		this.model.dispose();
		this.model = null;
		assertEquals(Integer.valueOf(RemoteModelEvent.MODEL_GONE), events.poll(10, TimeUnit.SECONDS));
		assertNull(this.view.getModelId());
	}

	@Test
	public void commandReachesOnlyTheRegisteredReceivers() throws Exception {
		this.model = new JGroupsTransceiver(STACK, true, false);
		final BlockingQueue<StampsMessage> kept = new LinkedBlockingQueue<StampsMessage>();
		final BlockingQueue<StampsMessage> dropped = new LinkedBlockingQueue<StampsMessage>();
		Receiver droppedReceiver = queueReceiver(dropped);
		this.model.registerReceiver(CommandMessage.class, queueReceiver(kept));
		this.model.registerReceiver(CommandMessage.class, droppedReceiver);
		// Only the first receiver remains registered, so the command must reach kept and never
		// dropped.
		this.model.deregisterReceiver(CommandMessage.class, droppedReceiver);
		// Waits until the view sees both members and knows the model before the command is sent.
		await(new Callable<Boolean>() {
			public Boolean call() {
				return view.getKnownIds().size() == 2 && view.getModelId() != null;
			}
		});

		// The arguments come back as commandName, data and modelKey of the CommandMessage that the
		// model receives.
		MVCUtils.sendCommand("SaveOrder", "order 7", "orders");

		CommandMessage command = (CommandMessage) kept.poll(10, TimeUnit.SECONDS);
		assertEquals("SaveOrder", command.commandName);
		assertEquals("order 7", command.data);
		assertEquals("orders", command.modelKey);
		// This is checked only after kept has the message, so delivery to the receivers is over.
		assertTrue(dropped.isEmpty());
		assertEquals(2, this.model.getKnownIds().size());
	}

	@Test
	public void receiverLeavingOnItsMessageSkipsNoOther() throws Exception {
		this.model = new JGroupsTransceiver(STACK, true, false);
		final BlockingQueue<StampsMessage> kept = new LinkedBlockingQueue<StampsMessage>();
		this.model.registerReceiver(CommandMessage.class, new Receiver() {
			public void receive(StampsMessage message, RemoteId fromId) {
				// Removes itself while the command is being delivered; the next receiver must
				// still get the command.
				model.deregisterReceiver(CommandMessage.class, this);
			}
		});
		this.model.registerReceiver(CommandMessage.class, queueReceiver(kept));
		await(new Callable<Boolean>() {
			public Boolean call() {
				return view.getModelId() != null;
			}
		});

		MVCUtils.sendCommand("SaveOrder", "order 7", "orders");

		assertEquals("order 7", ((CommandMessage) kept.poll(10, TimeUnit.SECONDS)).data);
	}

	private static Receiver queueReceiver(final BlockingQueue<StampsMessage> queue) {
		return new Receiver() {
			public void receive(StampsMessage message, RemoteId fromId) {
				queue.add(message);
			}
		};
	}

	/**
	 * Polls the condition for at most ten seconds.
	 */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any sleep, so a condition that already holds returns at
		// once; otherwise the check repeats every 20 ms until the ten-second deadline fails the
		// assertion.
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
