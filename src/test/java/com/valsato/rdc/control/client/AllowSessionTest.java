/*
 * Starts a customer host and a service host, lets the service side ask to connect, and answers the
 * customer's allow dialog both ways. Allowing must open the session window and mark the session
 * active on both sides. Declining must show the rejection message, reset both sides and leave no
 * session window.
 */
package com.valsato.rdc.control.client;

import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.util.HashMap;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J5/J6: the customer allows the service side's connect request and the session window opens, or declines it.
 */
public class AllowSessionTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void allowOpensTheSessionWindow() throws Exception {
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()),
				new LocalTokenStandIn("service", new HashMap<String, String>()));
		final MainFrame frame = hosts.connect();
		assertNotNull(frame);
		// The customer's event is polled rather than asserted, because it may arrive after the
		// service window shows.
		TwoHosts.await(() -> hosts.customer.events.contains("session=true"), "session established");
		assertTrue(hosts.service.events.contains("session=true"));
	}

	@Test
	public void declineShowsTheRejectionAndResetsBoth() throws Exception {
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()),
				new LocalTokenStandIn("service", new HashMap<String, String>()));
		hosts.service.plugin.connectToClient(hosts.customer.id);
		TwoHosts.answer(MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.AllowSessionDialog.title"), "Decline");
		final JDialog rejected = TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.SessionRejectedDialog.title"));
		assertEquals(MainFrame.BUNDLE.getString("RDC.SessionRejectedDialog.message"), TwoHosts.message(rejected));
		// Both sides must report the ended session before the check that no session window
		// remains.
		TwoHosts.await(() -> hosts.service.events.contains("session=false") && hosts.customer.events.contains("session=false"),
				"both reset");
		assertNull(TwoHosts.sessionWindow());
	}
}
