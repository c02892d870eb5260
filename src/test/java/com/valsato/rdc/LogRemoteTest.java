/*
 * Plays the service side with a bare ServerConnectionImpl whose sessions record every message into
 * a queue. The test opens a session to the customer host, sends a connect request, and presses
 * Allow in the customer's dialog. It then waits for the customer to report the session and calls
 * logRemote with a one-entry map. It passes when a recorded message is a ConfigUpdateDto whose
 * persistence info equals that map.
 */
package com.valsato.rdc;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConfigUpdateDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDtoImpl;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * J18: during a session the customer's logRemote sends a ConfigUpdateDto with the map to the peer. The
 * service side only logs that message, so the test plays the service side: a connection of its own
 * whose session records what arrives.
 */
public class LogRemoteTest {

	private TwoHosts hosts;
	private ServerConnectionImpl peer;

	@After
	public void tearDown() throws Exception {
		hosts.customer.plugin.disconnectFromClient();
		peer.disconnect();
		hosts.close();
	}

	@Test
	public void logRemoteSendsTheMapToThePeer() throws Exception {
		hosts = new TwoHosts(Collections.<String, String>emptyMap());
		hosts.customer = new TwoHosts.Host(new LocalTokenStandIn("customer", Collections.<String, String>emptyMap()));
		final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
		peer = TwoHosts.connection(TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("service", Collections.<String, String>emptyMap())),
				TwoHosts.recordingSessions(received), null);
		peer.createSession(AbstractClient.ClientType.SERVICE, hosts.customer.id);
		// An empty request is enough to make the customer ask its user; answer then presses Allow
		// in that dialog.
		peer.send(new ConnectRequestDtoImpl(), hosts.customer.id);
		TwoHosts.answer(MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.AllowSessionDialog.title"),
				MainFrame.BUNDLE.getString("RDC.Dialogs.btnAllow"));
		TwoHosts.await(() -> hosts.customer.events.contains("session=true"), "customer session");

		final Map<String, String> config = Collections.singletonMap("assist.level", "3");
		hosts.customer.plugin.logRemote(config);
		final ConfigUpdateDto update = TwoHosts.await(() -> {
			for (Object[] rx : received) {
				// The third element of each record is the message; other message types are skipped
				// until the update arrives.
				if (rx[2] instanceof ConfigUpdateDto) {
					return (ConfigUpdateDto) rx[2];
				}
			}
			return null;
		}, "ConfigUpdateDto at the peer");
		assertEquals(config, update.getPersistenceInfo());
	}
}
