/*
 * Starts a fresh relay for each test and connects clients to it with tokens built from local
 * tokens. One client gets RemoteSession sessions, and the other records each arriving message as
 * client type, sender id and message, so a connect request sent between them can be checked field
 * by field. The relay's pong count shows that a ping was answered. A wrong credential must fail
 * with RemoteServerConnectException.
 */
package com.valsato.rdc.datatransport;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDtoImpl;
import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.standin.LocalTokenStandIn;

import java.util.Collections;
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

    private TwoHosts hosts;

    @Before
    public void startRelay() throws Exception {
        // A new relay per test keeps registered client ids from carrying over between tests.
        hosts = new TwoHosts(Collections.<String, String>emptyMap());
    }

    @After
    public void stopRelay() throws Exception {
        hosts.close();
    }

    private static TokenPluginProxy token(String id) {
        return TokenPluginProxy.fromLocalToken(new LocalTokenStandIn(id, Collections.<String, String>emptyMap()));
    }

    @Test
    public void registersExchangesMessagesAndAnswersPings() throws Exception {
        BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
        ServerConnectionImpl service = TwoHosts.connection(token("token-a"), RemoteSession::new, null);
        ServerConnectionImpl customer = TwoHosts.connection(token("token-b"), TwoHosts.recordingSessions(received), null);
        // The finally disconnects both clients even when an assertion fails, so neither connection
        // outlives the test.
        try {
            assertNotNull(service.getClientId());
            assertTrue(service.isClientIdValid(customer.getClientId()));
            // An id the relay never issued is not valid.
            assertFalse(service.isClientIdValid("1"));

            service.send(new ConnectRequestDtoImpl(), customer.getClientId());
            // poll returns null after ten seconds, which the next line turns into a readable
            // failure.
            Object[] rx = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("connect request did not arrive", rx);
            // The record holds the client type, the sender's id and the message, in that order.
            assertEquals(AbstractClient.ClientType.CUSTOMER, rx[0]);
            assertEquals(service.getClientId(), rx[1]);
            assertTrue(rx[2] instanceof ConnectRequestDto);

            TwoHosts.await(() -> hosts.relay.getPongCount(service.getClientId()) > 0, "a pong answering the relay's ping");
        } finally {
            service.disconnect();
            customer.disconnect();
        }
    }

    @Test(expected = RemoteServerConnectException.class)
    public void wrongCredentialsFailToConnect() throws Exception {
        // The wrong credential must make the connection fail with the expected exception; no
        // client exists afterwards, so nothing is disconnected.
        TwoHosts.connection(token("token-c"), RemoteSession::new, "wrong");
    }
}
