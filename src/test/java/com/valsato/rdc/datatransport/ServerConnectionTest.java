package com.valsato.rdc.datatransport;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDtoImpl;
import com.valsato.dart2.framework.settings.Settings;
import com.valsato.rdc.RemotePluginImpl;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.standin.LocalTokenStandIn;
import com.valsato.standin.RelayServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J1/J16 transport: two connections register at the relay stand-in, exchange a message and answer pings.
 */
public class ServerConnectionTest {

    private RelayServer relay;
    private File globalSettings;

    @Before
    public void startRelay() throws Exception {
        relay = new RelayServer(0, "5.0.0", Collections.<String, String>emptyMap());
        relay.start();
        Properties global = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("settings/global.properties")) {
            global.load(in);
        }
        global.setProperty("remote_server", "http://localhost:" + relay.getPort() + "/");
        globalSettings = File.createTempFile("global", ".properties");
        try (OutputStream out = new FileOutputStream(globalSettings)) {
            global.store(out, null);
        }
        System.setProperty("rdc.settings.global", globalSettings.getPath());
    }

    @After
    public void stopRelay() {
        relay.stop();
        System.clearProperty("rdc.settings.global");
        globalSettings.delete();
    }

    /** Builds and connects a ServerConnectionImpl the way RemotePluginImpl does, with the given password. */
    private ServerConnectionImpl connect(String tokenId, SessionFactory sessions, String password) throws Exception {
        Settings internal = SettingsProxy.getInstance().getInternalSettings();
        ServerConnectionImpl conn = new ServerConnectionImpl(new RemotePluginImpl(),
                TokenPluginProxy.fromLocalToken(new LocalTokenStandIn(tokenId, Collections.<String, String>emptyMap())),
                internal.getProperty("application.version"), sessions);
        conn.connect(new ConnectionProperties(new URI(SettingsProxy.getInstance().getGlobalSettings().getProperty("remote_server")),
                10000, 20000, internal.getEncryptedProperty("com.valsato.rdc.serverconnection.username", "encryptionKey"),
                password != null ? password : internal.getEncryptedProperty("com.valsato.rdc.serverconnection.password", "encryptionKey"), null));
        return conn;
    }

    @Test
    public void registersExchangesMessagesAndAnswersPings() throws Exception {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        SessionFactory recording = (conn, type, destinationId) -> (Session) Proxy.newProxyInstance(
                Session.class.getClassLoader(), new Class<?>[]{Session.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onRx")) {
                        received.add(new Object[]{type, args[0], args[1]});
                    }
                    return null;
                });
        ServerConnectionImpl service = connect("token-a", RemoteSession::new, null);
        ServerConnectionImpl customer = connect("token-b", recording, null);
        try {
            assertNotNull(service.getClientId());
            assertTrue(service.isClientIdValid(customer.getClientId()));
            assertFalse(service.isClientIdValid("1"));

            service.send(new ConnectRequestDtoImpl(), customer.getClientId());
            Object[] rx = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("connect request did not arrive", rx);
            assertEquals(AbstractClient.ClientType.CUSTOMER, rx[0]);
            assertEquals(service.getClientId(), rx[1]);
            assertTrue(rx[2] instanceof ConnectRequestDto);

            for (int i = 0; i < 100 && relay.getPongCount(service.getClientId()) == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue("no pong answered the relay's ping", relay.getPongCount(service.getClientId()) > 0);
        } finally {
            service.disconnect();
            customer.disconnect();
        }
    }

    @Test(expected = RemoteServerConnectException.class)
    public void wrongCredentialsFailToConnect() throws Exception {
        connect("token-c", RemoteSession::new, "wrong");
    }
}
