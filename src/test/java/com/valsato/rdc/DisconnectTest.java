/*
 * Runs two sessions between the same two hosts, ended first by the service side and then by the
 * customer side. Each round waits until both sides report the session, clears the recorded events
 * and ids, and calls disconnectFromClient on one side. It then expects the peer-named ended dialog
 * with its message, both sides back at session=false, and on each host an id of "null" followed by
 * a new id within the reconnect check interval plus 2000 ms.
 */
package com.valsato.rdc;

import com.valsato.rdc.datatransport.AutoReconnectTimerTask;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.EventQueue;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

/**
 * J14: disconnectFromClient on either side informs the peer and resets both; J16: after each session end the
 * plug-ins register again by themselves, so a second session can follow.
 */
public class DisconnectTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void eitherSideDisconnectsAndBothReconnect() throws Exception {
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()),
				new LocalTokenStandIn("service", new HashMap<String, String>()));
		for (boolean fromService : new boolean[] {true, false}) {
			hosts.connect();
			TwoHosts.await(() -> hosts.customer.events.contains("session=true")
					&& hosts.service.events.contains("session=true"), "session established");
			final TwoHosts.Host caller = fromService ? hosts.service : hosts.customer;
			// Cleared only after the session is up, so the waits below can't be met by events from
			// before the disconnect.
			hosts.service.events.clear();
			hosts.customer.events.clear();
			hosts.service.ids.clear();
			hosts.customer.ids.clear();

			caller.plugin.disconnectFromClient();
			final String peer = fromService ? "customer" : "service";
			final JDialog ended = TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.Disconnected.dialog." + peer + ".title"));
			assertEquals(MainFrame.BUNDLE.getString("RDC.Disconnected.dialog." + peer + ".message"), TwoHosts.message(ended));
			// Disposed on the event thread before waiting, so the dialog does not stay open into
			// the next round.
			EventQueue.invokeAndWait(ended::dispose);
			TwoHosts.await(() -> hosts.customer.events.contains("session=false")
					&& hosts.service.events.contains("session=false"), "both sides reset");

			for (TwoHosts.Host host : new TwoHosts.Host[] {hosts.service, hosts.customer}) {
				// The first id after the end must be "null"; the next one, a real id, shows the
				// re-registration that lets the loop's second round connect again.
				assertEquals("null", host.ids.poll(10, TimeUnit.SECONDS));
				final String id = host.ids.poll(AutoReconnectTimerTask.CHECK_INTERVAL + 2000, TimeUnit.MILLISECONDS);
				assertNotNull("no reconnect", id);
				assertNotEquals("null", id);
			}
		}
	}
}
