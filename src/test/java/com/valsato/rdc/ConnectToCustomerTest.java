/*
 * Drives the connect request between two hosts set up by TwoHosts. The first test expects an
 * IOException for the service's own id and for the id "1", an error dialog from a plug-in that
 * never connected to the server, a delivered request that fires the connect-request listener, and
 * a busy dialog for a second connect during the session. The second test builds the service host
 * with a different application version and expects the version dialog, a "null" id and a
 * disconnected state.
 */
package com.valsato.rdc;

import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * J4: the service side connects to a customer's id.
 */
public class ConnectToCustomerTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void connectRequestReachesOnlyAnotherKnownClientOverAConnection() throws Exception {
		hosts = TwoHosts.started(token("customer"), token("service"));
		for (String id : new String[] {hosts.service.id, "1"}) {
			try {
				hosts.service.plugin.connectToClient(id);
				fail("no IOException for id " + id);
			} catch (IOException expected) {
				// own id, unknown id
			}
		}
		final RemotePluginImpl neverConnected = new RemotePluginImpl();
		// Initialised without connecting to the server, so connectToClient reports by dialog
		// rather than by exception; disposing the dialog through invokeAndWait waits until it is
		// gone.
		neverConnected.initialize(null);
		neverConnected.connectToClient(hosts.customer.id);
		EventQueue.invokeAndWait(TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.ConnectToClient.NoConnection.error.dialog.title"))::dispose);

		final CountDownLatch sent = new CountDownLatch(1);
		hosts.service.plugin.addConnectRequestListener(sent::countDown);
		assertNotNull(hosts.connect());
		// A zero timeout: the listener must already have fired by the time connect() returns.
		assertTrue(sent.await(0, TimeUnit.SECONDS));
		// a second connect while the session runs
		hosts.service.plugin.connectToClient(hosts.customer.id);
		TwoHosts.dialog(MainFrame.BUNDLE.getString("com.valsato.rdc.datatransport.session-already-in-progress.title"));
	}

	@Test
	public void differentVersionsShowTheDialogAndReset() throws Exception {
		hosts = new TwoHosts(Collections.<String, String>emptyMap());
		hosts.customer = new TwoHosts.Host(token("customer"));
		// The property is set only while the service host is built, so only that side reads
		// version 2.0.0; clearing it right after keeps it away from other hosts and tests.
		System.setProperty("rdc.settings.internal", RemotePluginFacadeTest.internalSettings("application.version", "2.0.0").getPath());
		hosts.service = new TwoHosts.Host(token("service"));
		System.clearProperty("rdc.settings.internal");
		// Cleared so the poll below sees only ids reported after the connect attempt.
		hosts.service.ids.clear();
		hosts.service.plugin.connectToClient(hosts.customer.id);
		TwoHosts.dialog(MainFrame.BUNDLE.getString("com.valsato.rdc.datatransport.invalid.appversion.title"));
		// The queue holds ids as strings, so "null" means a change to a null id was reported.
		assertEquals("null", hosts.service.ids.poll(10, TimeUnit.SECONDS));
		assertTrue(hosts.service.events.contains("connected=false"));
	}

	private static LocalTokenStandIn token(String id) {
		return new LocalTokenStandIn(id, new HashMap<String, String>());
	}
}
