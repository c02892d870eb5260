/*
 * Checks how the plug-in picks its relay server and proxy. The first test connects three times
 * through a helper that starts a fresh plug-in and returns the server it reports. Defaults give
 * the local relay. A custom proxy on the relay's port with a remote_server nothing listens on can
 * succeed only through the proxy. A remote_server that is no URL falls back to the default server
 * from the internal settings, prefixed with the update server's first host label. The second test
 * expects createProxySettings to give a URI only in CUSTOM mode with both host and port, with
 * percent-encoded user info.
 */
package com.valsato.rdc;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin.RemoteClientListener;
import com.valsato.dart2.framework.util.ProxyManager;
import com.valsato.rdc.datatransport.ProxyUriParser;
import com.valsato.standin.LocalTokenStandIn;

import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J3: the relay address comes from remote_server or, when that is no URL, from the default server with the
 * update server's subdomain; a custom proxy carries the connection.
 */
public class ServerAddressTest {

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		hosts.close();
	}

	@Test
	public void validServerIsUsedElseTheDefaultWithSubdomainThroughTheProxy() throws Exception {
		hosts = new TwoHosts(Collections.<String, String>emptyMap());
		TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("local", new HashMap<String, String>()));
		// The first connect must report the relay that TwoHosts started.
		assertEquals("http://localhost:" + hosts.relay.getPort() + "/", connect());

		hosts.setGlobal("proxy.mode", "CUSTOM");
		hosts.setGlobal("proxy.host", "localhost");
		hosts.setGlobal("proxy.port", String.valueOf(hosts.relay.getPort()));
		// Nothing listens on port 1: only the proxy (the relay serves absolute-URI requests too) can carry these.
		hosts.setGlobal("remote_server", "http://localhost:1/");
		// The reported server is remote_server itself, even though the proxy carries the
		// connection.
		assertEquals("http://localhost:1/", connect());
		hosts.setGlobal("remote_server", "no url");
		hosts.setGlobal("eslos_url", "http://rdc.update.example/");
		System.setProperty("rdc.settings.internal", RemotePluginFacadeTest.internalSettings(
				"com.valsato.rdc.datatransport.defaultremoteserver", "http://localhost:1/").getPath());
		// The update server's first host label, rdc, is put in front of the default host, giving
		// rdc.localhost on port 1.
		assertEquals("http://rdc.localhost:1/", connect());
	}

	@Test
	public void proxyUriOnlyForACompleteCustomProxy() throws Exception {
		hosts = new TwoHosts(Collections.<String, String>emptyMap());
		final RemotePluginImpl plugin = new RemotePluginImpl();
		final URL server = new URL("http://localhost:1/");
		hosts.setGlobal("proxy.host", "localhost");
		hosts.setGlobal("proxy.port", "3128");
		hosts.setGlobal("proxy.username", "us er@x");
		hosts.setGlobal("proxy.password", "p:w%");
		// proxy.mode is not set yet, so host and port alone give no proxy.
		assertNull(plugin.createProxySettings(server, ProxyManager.getInstance()));

		hosts.setGlobal("proxy.mode", "CUSTOM");
		final URI proxy = plugin.createProxySettings(server, ProxyManager.getInstance());
		// User and password are form-encoded: space becomes +, @ becomes %40, : becomes %3A and %
		// becomes %25, so the colon between them stays unambiguous; ProxyUriParser decodes them
		// back below.
		assertEquals("us+er%40x:p%3Aw%25", proxy.getUserInfo());
		final ProxyUriParser parsed = new ProxyUriParser(proxy);
		assertEquals(Arrays.<Object>asList("localhost", 3128, "us er@x", "p:w%"),
				Arrays.<Object>asList(parsed.getHost(), parsed.getPort(), parsed.getUsername(), parsed.getPassword()));

		hosts.setGlobal("proxy.port", "");
		// An empty port, and below an empty host, each turn the proxy off even in CUSTOM mode.
		assertNull(plugin.createProxySettings(server, ProxyManager.getInstance()));
		hosts.setGlobal("proxy.port", "3128");
		hosts.setGlobal("proxy.host", "");
		assertNull(plugin.createProxySettings(server, ProxyManager.getInstance()));
	}

	/** Starts a plug-in as the host does; returns the server it reports connected to, after checking its id. */
	private static String connect() {
		final RemotePluginImpl impl = new RemotePluginImpl();
		TokenPluginProxy.getInstance().setRemotePlugin(impl);
		final RemotePluginFacade facade = RemotePluginFacade.create(impl);
		final List<String> seen = new CopyOnWriteArrayList<>();
		facade.addListener(new RemoteClientListener() {
			@Override
			public void onConnectionStateChanged(boolean connected, String server) {
				seen.add(server);
			}

			@Override
			public void onSessionStateChanged(boolean established, String peerId) {
			}

			@Override
			public void onClientIDChanged(String clientId) {
				seen.add("id=" + clientId);
			}
		});
		facade.initialize(null);
		facade.connectToServer();
		// Exactly two events, in order: the numeric id, then the connection with its server
		// string; seen.toString() serves as the failure message.
		assertTrue(seen.toString(), seen.size() == 2 && seen.get(0).matches("id=\\d+"));
		return seen.get(1);
	}
}
