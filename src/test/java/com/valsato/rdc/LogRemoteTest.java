package com.valsato.rdc;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConfigUpdateDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.framework.settings.Settings;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.datatransport.ConnectionProperties;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.datatransport.Session;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.lang.reflect.Proxy;
import java.net.URI;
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
		final BlockingQueue<Dto> received = new LinkedBlockingQueue<>();
		final Settings internal = SettingsProxy.getInstance().getInternalSettings();
		peer = new ServerConnectionImpl(new RemotePluginImpl(),
				TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("service", Collections.<String, String>emptyMap())),
				internal.getProperty("application.version"), (conn, type, destinationId) -> (Session) Proxy.newProxyInstance(
						Session.class.getClassLoader(), new Class<?>[] {Session.class}, (proxy, method, args) -> {
							if (method.getName().equals("onRx")) {
								received.add((Dto) args[1]);
							}
							return null;
						}));
		peer.connect(new ConnectionProperties(new URI(SettingsProxy.getInstance().getGlobalSettings().getProperty("remote_server")),
				10000, 20000, internal.getEncryptedProperty("com.valsato.rdc.serverconnection.username", "encryptionKey"),
				internal.getEncryptedProperty("com.valsato.rdc.serverconnection.password", "encryptionKey"), null));
		peer.createSession(AbstractClient.ClientType.SERVICE, hosts.customer.id);
		peer.send(new ConnectRequestDtoImpl(), hosts.customer.id);
		TwoHosts.answer(MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.AllowSessionDialog.title"),
				MainFrame.BUNDLE.getString("RDC.Dialogs.btnAllow"));
		TwoHosts.await(() -> hosts.customer.events.contains("session=true"), "customer session");

		final Map<String, String> config = Collections.singletonMap("assist.level", "3");
		hosts.customer.plugin.logRemote(config);
		final ConfigUpdateDto update = TwoHosts.await(() -> {
			for (Dto dto : received) {
				if (dto instanceof ConfigUpdateDto) {
					return (ConfigUpdateDto) dto;
				}
			}
			return null;
		}, "ConfigUpdateDto at the peer");
		assertEquals(config, update.getPersistenceInfo());
	}
}
