package com.valsato.rdc;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin.RemoteClientListener;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;
import com.valsato.standin.RelayServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * J1: the plug-in, built as the host builds it, registers at the relay and reports its client id; with the relay
 * down its listeners get a null id and the error dialog shows.
 */
public class StartAndRegisterTest {

    @Test
    public void reportsTheClientIdAndNullWhenTheRelayIsDown() throws Exception {
        RelayServer relay = new RelayServer(0, "5.0.0", Collections.<String, String>emptyMap());
        relay.start();
        Properties global = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("settings/global.properties")) {
            global.load(in);
        }
        global.setProperty("remote_server", "http://localhost:" + relay.getPort() + "/");
        File globalFile = File.createTempFile("global", ".properties");
        try (OutputStream out = new FileOutputStream(globalFile)) {
            global.store(out, null);
        }
        System.setProperty("rdc.settings.global", globalFile.getPath());
        try {
            BlockingQueue<String> events = startPlugin();
            String id = events.poll(10, TimeUnit.SECONDS);
            assertTrue(id, id.matches("id=\\d+"));
            assertEquals("connected=true", events.poll(10, TimeUnit.SECONDS));

            relay.stop();
            events = startPlugin();
            assertEquals("id=null", events.poll(10, TimeUnit.SECONDS));
            JDialog dialog = TestDialogs.await(MainFrame.BUNDLE.getString("RDC.ClientIdReceive.ErrorDialog.title"), 10000);
            assertNotNull(dialog);
            TestDialogs.close(dialog);
        } finally {
            relay.stop();
            System.clearProperty("rdc.settings.global");
            globalFile.delete();
        }
    }

    /** The host's start: local token, plug-in, proxy link, facade, listener, initialize, connect. */
    private static BlockingQueue<String> startPlugin() {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("LOCAL-test", Collections.<String, String>emptyMap()));
        RemotePluginImpl impl = new RemotePluginImpl();
        TokenPluginProxy.getInstance().setRemotePlugin(impl);
        RemotePluginFacade plugin = RemotePluginFacade.create(impl);
        plugin.addListener(new RemoteClientListener() {
            @Override
            public void onConnectionStateChanged(boolean connected, String server) {
                events.add("connected=" + connected);
            }

            @Override
            public void onSessionStateChanged(boolean established, String peerId) {
                events.add("session=" + established);
            }

            @Override
            public void onClientIDChanged(String clientId) {
                events.add("id=" + clientId);
            }
        });
        plugin.initialize(null);
        plugin.connectToServer();
        return events;
    }
}
