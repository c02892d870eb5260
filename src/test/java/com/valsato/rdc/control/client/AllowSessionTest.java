package com.valsato.rdc.control.client;

import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J5/J6: the customer allows the service side's connect request and the session window opens.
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
		TwoHosts.await(() -> hosts.customer.events.contains("session=true"), "session established");
		assertTrue(hosts.service.events.contains("session=true"));
	}
}
