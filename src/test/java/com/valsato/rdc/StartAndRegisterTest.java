/*
 * Builds one host against a running relay and expects a numeric client id and a connected event.
 * It then stops the relay and builds a second host, whose listener must get a null id while the
 * client id error dialog shows.
 */
package com.valsato.rdc;

import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J1: the plug-in, built as the host builds it, registers at the relay and reports its client id; with the relay
 * down its listeners get a null id and the error dialog shows.
 */
public class StartAndRegisterTest {

    @Test
    public void reportsTheClientIdAndNullWhenTheRelayIsDown() throws Exception {
        try (TwoHosts hosts = new TwoHosts(Collections.<String, String>emptyMap())) {
            final TwoHosts.Host host = new TwoHosts.Host(new LocalTokenStandIn("LOCAL-a", Collections.<String, String>emptyMap()));
            // ids is filled by onClientIDChanged, and String.valueOf stores a null id as the text
            // "null"; the equality check on the second host relies on that.
            final String id = host.ids.poll(10, TimeUnit.SECONDS);
            assertTrue(id, id.matches("\\d+"));
            assertTrue(host.events.contains("connected=true"));

            hosts.relay.stop();
            final TwoHosts.Host down = new TwoHosts.Host(new LocalTokenStandIn("LOCAL-b", Collections.<String, String>emptyMap()));
            assertEquals("null", down.ids.poll(10, TimeUnit.SECONDS));
            // The dialog helper throws an AssertionError after ten seconds if no showing dialog
            // has this title, so the call is itself the assertion.
            TwoHosts.dialog(MainFrame.BUNDLE.getString("RDC.ClientIdReceive.ErrorDialog.title"));
        }
    }
}
