/*
 * Starts only the service host plus a bare connection that records the service's connect request
 * but never answers it. Resetting that connection then leaves the request unanswered. The test
 * checks that the service side shows the no-response dialog text from the bundle, reports
 * session=false and clears its id.
 */
package com.valsato.rdc.datatransport;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * J16 destination-id check: the customer vanishes while the service side waits for its answer to the
 * connect request; the service side shows the no-response dialog and resets.
 */
public class ConnectionWatchTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void vanishedPeerShowsNoResponseAndResets() throws Exception {
		hosts = new TwoHosts(Collections.<String, String>emptyMap());
		hosts.service = new TwoHosts.Host(new LocalTokenStandIn("service", Collections.<String, String>emptyMap()));
		// The waiting customer: a connection built as RemotePluginImpl builds it, whose session only
		// records the connect request, so the request stays unanswered.
		final BlockingQueue<Object[]> requests = new LinkedBlockingQueue<>();
		// The third argument is the one that, set wrong, makes connecting fail in
		// ServerConnectionTest; null is passed here.
		final ServerConnectionImpl customer = TwoHosts.connection(TokenPluginProxy.getInstance(), TwoHosts.recordingSessions(requests), null);
		final String customerId = customer.getClientId();

		hosts.service.plugin.connectToClient(customerId);
		// Slot 1 of a recorded request is the sender's id. poll gives null after ten seconds, and
		// indexing that null fails the test with a NullPointerException.
		assertEquals(hosts.service.id, requests.poll(10, TimeUnit.SECONDS)[1]);
		// Cleared so that the poll at the end sees only what the reset reports.
		hosts.service.ids.clear();
		// The customer's connection drops; the relay unregisters it when writing to its closed stream fails.
		customer.resetConnection();
		TwoHosts.await(() -> !customer.isClientIdValid(customerId), "relay drops the customer");

		assertEquals(MainFrame.BUNDLE.getString("RDC.ConnectRequest.NoResponse.text"),
				TwoHosts.message(TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.ConnectRequest.NoResponse.title"))));
		TwoHosts.await(() -> hosts.service.events.contains("session=false"), "service side reset");
		// After the reset the id is reported as the text null.
		assertEquals("null", hosts.service.ids.poll(10, TimeUnit.SECONDS));
	}
}
