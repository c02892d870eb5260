/* Stand-in for the host framework's remote-client plug-in interface and its listener. */
package com.valsato.dart2.framework.plugins.interfaces;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import javax.swing.JFrame;

/**
 * Plug-in that connects the host application to a remote-support server. The fire methods and
 * setAppFrame do nothing unless an implementation overrides them.
 */
public interface RemoteClientDartPlugin extends DartPlugin {

    void connectToServer();

    void connectToClient(String destID) throws IOException;

    void disconnectFromClient();

    void initialize(JFrame frame);

    <T extends DartPlugin> T getRemotePlugin(Class<T> plugin);

    Properties getProperties();

    void logRemote(Map<String, String> data);

    void addListener(RemoteClientListener listener);

    void removeListener(RemoteClientListener listener);

    void updateFlashState(boolean newState);

    default void fireSessionReset() {
    }

    default void fireConnected(String server) {
    }

    default void fireDisconnected() {
    }

    default void fireSessionEstablished(String peerId) {
    }

    default void fireClientIDChanged(String id) {
    }

    default void setAppFrame(JFrame frame) {
    }

    /**
     * Receives the connection, session and client id changes of the plug-in.
     */
    interface RemoteClientListener {

        void onConnectionStateChanged(boolean connected, String server);

        void onSessionStateChanged(boolean established, String peerId);

        void onClientIDChanged(String clientId);
    }
}
