/* Stand-in for the host application that loads the remote-support plug-in. main() does what the host does, in
 * this order: TokenPluginProxy.fromLocalToken (a LocalTokenStandIn with no "User level"), new RemotePluginImpl,
 * setRemotePlugin, RemotePluginFacade.create, addListener, initialize(frame), connectToServer; its window shows the
 * own client id, the connection and session state, and calls connectToClient/disconnectFromClient on the buttons. */
package com.valsato.standin;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin.RemoteClientListener;
import com.valsato.rdc.RemotePluginFacade;
import com.valsato.rdc.RemotePluginImpl;

import java.awt.EventQueue;
import java.awt.GridLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's window: own id, connection and session state, partner id with Connect and Disconnect.
 */
public final class HostApplication extends JFrame implements RemoteClientListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(HostApplication.class);

    private final JLabel idLabel = new JLabel("Own id: -");
    private final JLabel connectionLabel = new JLabel("Connection: disconnected");
    private final JLabel sessionLabel = new JLabel("Session: none");

    private HostApplication(final RemotePluginFacade plugin) {
        super("Host stand-in");
        final JTextField partnerField = new JTextField(12);
        final JButton connectButton = new JButton("Connect");
        final JButton disconnectButton = new JButton("Disconnect");
        connectButton.addActionListener(e -> {
            try {
                plugin.connectToClient(partnerField.getText().trim());
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Connect", JOptionPane.ERROR_MESSAGE);
            }
        });
        disconnectButton.addActionListener(e -> plugin.disconnectFromClient());
        final JPanel row = new JPanel();
        row.add(new JLabel("Partner id:"));
        row.add(partnerField);
        row.add(connectButton);
        row.add(disconnectButton);
        setLayout(new GridLayout(0, 1));
        add(idLabel);
        add(connectionLabel);
        add(sessionLabel);
        add(row);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        setLocationByPlatform(true);
        setVisible(true);
    }

    public static void main(String[] args) throws Exception {
        TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("LOCAL-" + UUID.randomUUID().toString().substring(0, 8),
                new HashMap<String, String>()));
        final RemotePluginImpl impl = new RemotePluginImpl();
        TokenPluginProxy.getInstance().setRemotePlugin(impl);
        final RemotePluginFacade plugin = RemotePluginFacade.create(impl);
        final HostApplication[] frame = new HostApplication[1];
        EventQueue.invokeAndWait(() -> frame[0] = new HostApplication(plugin));
        plugin.addListener(frame[0]);
        plugin.initialize(frame[0]);
        // Called on the main thread: connecting talks to the relay and must not block the window.
        plugin.connectToServer();
    }

    @Override
    public void onClientIDChanged(final String id) {
        LOGGER.info("Own client id: {}", id);
        EventQueue.invokeLater(() -> idLabel.setText("Own id: " + (id == null ? "-" : id)));
    }

    @Override
    public void onConnectionStateChanged(final boolean connected, final String server) {
        EventQueue.invokeLater(() -> connectionLabel.setText("Connection: " + (connected ? "connected to " + server : "disconnected")));
    }

    @Override
    public void onSessionStateChanged(final boolean established, final String peerId) {
        EventQueue.invokeLater(() -> sessionLabel.setText("Session: " + (established ? "established (" + peerId + ")" : "none")));
    }
}
