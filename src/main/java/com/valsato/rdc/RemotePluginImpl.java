/*
 * Connects the application to a remote relay server as a plugin, lets the user open a remote
 * session to another client by its id, and passes connection and session events on to registered
 * listeners. The constructor reads timeouts and encrypted server credentials from settings.
 * initialize then sets the dialog parent frame and builds the network connection. connectToServer
 * works out the server URL and proxy anew, connects, and starts a reconnect timer once.
 * connectToClient checks the target id and sends a connect request over a new session. The other
 * calls go to the client of the current remote session, but only when that client is of the
 * customer type.
 */
package com.valsato.rdc;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.beds.settings.global.GlobalSettingsProxy;
import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.plugins.exceptions.ConfigurationNotFoundException;
import com.valsato.dart2.framework.plugins.interfaces.DartPlugin;
import com.valsato.dart2.framework.plugins.interfaces.Microservice;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.dart2.framework.settings.Settings;
import com.valsato.dart2.framework.util.ProxyManager;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.control.client.CustomerClient;
import com.valsato.rdc.datatransport.AutoReconnectTimerTask;
import com.valsato.rdc.datatransport.ConnectionProperties;
import com.valsato.rdc.datatransport.NetworkConnection;
import com.valsato.rdc.datatransport.RemoteServerConnectException;
import com.valsato.rdc.datatransport.RemoteSession;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.datatransport.Session;
import com.valsato.rdc.datatransport.SessionAlreadyExistException;
import com.valsato.rdc.datatransport.SessionFactory;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.MainFrame;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.UUID;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemotePluginImpl implements RemoteClientDartPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger(RemotePluginImpl.class);

    /**
     * Fixed identifier returned by getUuid, the same on every run and for every instance.
     */
    public static final UUID ID = UUID.fromString("7d9b5a58-06b9-4bde-8183-5315df79152a");

    /**
     * Fallback values, 10 000 and 20 000, kept when the matching global setting cannot be read.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10 * 1000;
    private static final int DEFAULT_READ_TIMEOUT = 20 * 1000;

    /**
     * These start at the defaults and are overwritten only when the settings lookup in the
     * constructor succeeds.
     */
    private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
    private int readTimeout = DEFAULT_READ_TIMEOUT;

    /**
     * Synchronized wrappers, so single add or remove calls and each forEach broadcast hold the
     * list lock, and listeners run while that lock is held. Adding a listener twice makes it
     * notified twice, and remove drops only the first match.
     */
    private final List<RemoteClientListener> remClientSubscribers = Collections.synchronizedList(new LinkedList<>());
    private final List<ConnectRequestListener> conRequestSubscribers = Collections.synchronizedList(new LinkedList<>());

    /**
     * baseUrl and proxyUri are recomputed by setBaseUrl on every connectToServer call. A null
     * proxyUri means no proxy is used.
     */
    private URI baseUrl;
    private String username;
    private String password;
    private URI proxyUri;

    private ProxyManager proxyManager;
    private NetworkConnection connection;
    /**
     * Created lazily on the first successful connect and never replaced afterwards.
     */
    private Timer reconnectTimer;

    private GlobalSettingsProxy globalSettings;
    private Settings internalSettings;

    /**
     * Handed to the connection in createConnection.
     */
    private final String appVersion;

    public RemotePluginImpl() {
        try {
            globalSettings = SettingsProxy.getInstance().getGlobalSettings();
            internalSettings = SettingsProxy.getInstance().getInternalSettings();
        } catch (ConfigurationNotFoundException ex) {
            LOGGER.error("Could not get the global or internal Settings", ex);
        }

        proxyManager = ProxyManager.getInstance();

        try {
            // Only a missing key is caught here, and in that case the default set on the field
            // stays in place.
            connectTimeout = globalSettings.getInteger("remote.plugin.timeout.connect");
        } catch (ConfigurationNotFoundException e) {
            LOGGER.warn("Cannot read remote connect timeout from config, using default timeout: {}", DEFAULT_CONNECT_TIMEOUT, e);
        }
        LOGGER.info("Using connect timeout: {}", connectTimeout);

        try {
            readTimeout = globalSettings.getInteger("remote.plugin.timeout.read");
        } catch (ConfigurationNotFoundException e) {
            LOGGER.warn("Cannot read remote read timeout from config, using default timeout: {}", DEFAULT_READ_TIMEOUT, e);
        }
        LOGGER.info("Using read timeout: {}", readTimeout);

        try {
            // Both values are decrypted with the internal settings key "encryptionKey". If either
            // read fails, the field stays null and is still passed on in ConnectionProperties.
            username = internalSettings.getEncryptedProperty(
                    "com.valsato.rdc.serverconnection.username",
                    "encryptionKey"
            );
            password = internalSettings.getEncryptedProperty(
                    "com.valsato.rdc.serverconnection.password",
                    "encryptionKey"
            );
        } catch (GeneralSecurityException | IOException e) {
            LOGGER.error("Cannot read mandatory config value", e);
        }

        appVersion = internalSettings.getProperty("application.version");
    }

    /**
     * Runs on every connectToServer call, so edits to the settings take effect on the next
     * connect. proxyUri is built anew for the server URL chosen, the configured or the fallback one.
     */
    private void setBaseUrl() {
        // A missing setting makes new URL throw MalformedURLException, so it falls to the fallback
        // branch just like a malformed one does.
        String sBaseUrl = globalSettings.getProperty("remote_server");
        try {
            // toURI applies the stricter URI syntax, so a string that URL accepts but URI rejects
            // also leads to the fallback.
            baseUrl = new URL(sBaseUrl).toURI();
            proxyUri = createProxySettings(baseUrl.toURL(), proxyManager);
        } catch (MalformedURLException | URISyntaxException e) {
            LOGGER.info("No (valid) remote server url configured in global settings. URL: {}", sBaseUrl, e);
            try {
                URI defaultUri = getDefaultServerUrl();
                URI eslosURI = getUpdateServerUrl();
                // Puts the first label of the update server host in front of the default host,
                // keeping the default protocol, port and path. Example: update host "a.b.c" and default
                // host "d.e" give host "a.d.e".
                baseUrl = new URL(defaultUri.toURL().getProtocol(), getSubDomain(eslosURI.getHost()) + defaultUri.getHost(), defaultUri.getPort(), defaultUri.getPath()).toURI();
                proxyUri = createProxySettings(baseUrl.toURL(), proxyManager);
            } catch (MalformedURLException | URISyntaxException ex) {
                LOGGER.info("No valid remote server url configured in global settings. URL: {}", sBaseUrl, ex);
            }
        }
        LOGGER.info("Remote server URL used: {}", baseUrl);
    }

    private String getSubDomain(String host) {
        // Returns the first label with its trailing dot only when the host has at least two dots.
        // "a.b.c" gives "a.", while "b.c" and a null host both give "" and leave the default host
        // unchanged.
        return StringUtils.countMatches(host, ".") > 1 ? host.substring(0, host.indexOf('.') + 1) : "";
    }

    private URI getUpdateServerUrl() throws URISyntaxException, MalformedURLException {
        return new URL(globalSettings.getProperty("eslos_url")).toURI();
    }

    private URI getDefaultServerUrl() throws URISyntaxException, MalformedURLException {
        return new URL(internalSettings.getProperty("com.valsato.rdc.datatransport.defaultremoteserver")).toURI();
    }

    public URI createProxySettings(URL baseUrl, ProxyManager proxyManager) throws URISyntaxException {
        ProxyManager.ProxyMode proxyMode = proxyManager.getMode();
        // && binds tighter than ||, so SYSTEM mode counts as valid even without a host or port,
        // while CUSTOM needs both.
        boolean isProxyConfigValid = proxyMode == ProxyManager.ProxyMode.SYSTEM || proxyManager.getHost() != null && proxyManager.getPort() != null;
        boolean isProxyActive = (proxyMode == ProxyManager.ProxyMode.CUSTOM || proxyMode == ProxyManager.ProxyMode.SYSTEM);
        // Stays null when the mode is neither CUSTOM nor SYSTEM, when the configuration is
        // invalid, or when the selector returns no proxy.
        URI newProxyUri = null;

        if (isProxyActive) {
            LOGGER.info("Proxy active!");
            if (isProxyConfigValid) {
                LOGGER.info("Proxy conf valid!");

                List<Proxy> proxies = proxyManager.select(baseUrl.toURI());
                if (proxies == null || proxies.isEmpty()) {
                    LOGGER.warn("Proxy is enabled but no proxy was available for {}. Disabling proxy usage", baseUrl);
                } else {
                    // Only the first proxy the selector returns is used, even when it lists
                    // several.
                    Proxy proxy = proxies.get(0);
                    newProxyUri = createProxyURI(proxy, proxyManager);
                    LOGGER.info("Proxy build!");
                }

            } else {
                LOGGER.error("Proxy settings are not configured correctly: Host: {} Port: {}", proxyManager.getHost(), proxyManager.getPort());
            }
        }
        return newProxyUri;
    }

    private URI createProxyURI(Proxy proxy, ProxyManager proxyManager) {
        InetSocketAddress proxyAddr = (InetSocketAddress) proxy.address();
        // A DIRECT proxy, such as Proxy.NO_PROXY, has a null address and ends here, so no proxy is
        // used.
        if (proxyAddr == null) {
            LOGGER.error("Proxy Address received is null");
            return null;
        }
        String proxyUser = proxyManager.getUsername();
        String proxyPassword = proxyManager.getPassword();
        // Credentials are added only when a user name is set. An empty user means the proxy is
        // used without authentication.
        boolean proxyAuthEnabled = StringUtils.isNotEmpty(proxyUser);

        try {
            URI uri;
            if (proxyAuthEnabled) {
                // The user and password are URL-encoded before being joined with ":" so that
                // characters such as ":" or "@" in them cannot split the userinfo. The scheme is
                // always http, whatever the proxy type.
                uri = new URI("http", URLEncoder.encode(proxyUser, "UTF-8") + ":" + URLEncoder.encode(proxyPassword, "UTF-8"), proxyAddr.getHostName(), proxyAddr.getPort(), null, null, null);
            } else {
                uri = new URI("http", null, proxyAddr.getHostName(), proxyAddr.getPort(), null, null, null);
            }
            return uri;
        } catch (UnsupportedEncodingException | URISyntaxException ex) {
            LOGGER.error("Unable to create proxy URL", ex);
            return null;
        }
    }

    @Override
    public String getVersion() {
        // Comes from the jar manifest, so this is null when the manifest does not declare an
        // implementation version.
        return getClass().getPackage().getImplementationVersion();
    }

    @Override
    public String getName() {
        return "Remote Client";
    }

    @Override
    public String getBundle() {
        // Package.toString gives the text "package " followed by the name and any manifest version
        // details, not the bare package name.
        return getClass().getPackage().toString();
    }

    @Override
    public UUID getUuid() {
        return ID;
    }

    @Override
    public Microservice getWebContainer() {
        return null;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    @Override
    public void connectToServer() {
        LOGGER.info("Connecting client to server to receive client id...");

        // Runs before the state check, so settings changes are picked up on every call, even one
        // that then fails.
        setBaseUrl();

        // Goes ahead only when initialize has created the connection and it is not already
        // connected. A call while already connected takes the error path, reports a null client id
        // and shows the error dialog.
        if (connection != null && !connection.isConnected()) {
            try {
                final ConnectionProperties connProperties = new ConnectionProperties(
                        baseUrl,
                        connectTimeout,
                        readTimeout,
                        username,
                        password,
                        proxyUri
                );
                // On success the return below skips the failure notification and the dialog.
                connection.connect(connProperties);
                // After the first successful connect, reconnects by itself whenever a session
                // end or a lost server resets the connection.
                if (reconnectTimer == null) {
                    // A daemon thread, so it does not keep the JVM alive. The task keeps the
                    // properties from this first connect, and later connects do not update it.
                    reconnectTimer = new Timer("AutoReconnectTimer", true);
                    reconnectTimer.schedule(new AutoReconnectTimerTask(connection, connProperties),
                            AutoReconnectTimerTask.INITIAL_CHECK_DELAY, AutoReconnectTimerTask.CHECK_INTERVAL);
                }
                return;
            } catch (RemoteServerConnectException ex) {
                LOGGER.error("Failed to receive a client id", ex);
            }
        } else {
            LOGGER.error("Failed to connect to remote server. Connection state: instantiated={}",connection != null);
        }
        // Listeners learn that no client id is available.
        this.fireClientIDChanged(null);
        // Show a message dialog
        DialogFactory.getInstance().showMessageDialog(DialogFactory.getInstance().getParentFrame(),
                MainFrame.BUNDLE.getString("RDC.ClientIdReceive.ErrorDialog.text"),
                MainFrame.BUNDLE.getString("RDC.ClientIdReceive.ErrorDialog.title"), JOptionPane.ERROR_MESSAGE);
    }

    @Override
    public void connectToClient(String destID) throws IOException {
        LOGGER.info("Connecting client to destination ({}) to establish remote session...", destID);
        if (connection != null && connection.isConnected()) {
            // Throws IOException before any session is created, and the caller receives it.
            checkClientIdValidity(destID);
            try {
                // This side takes the SERVICE role in the session it asks for.
                Session remSession = connection.createSession(AbstractClient.ClientType.SERVICE, destID);
                if (remSession.isClientCompatible()) {
                    remSession.sendConnectRequest();
                    this.fireConnectRequestSent();
                } else {
                    // When the peer is incompatible, the whole connection is reset and no request
                    // is sent, so connect-request listeners are not called.
                    connection.resetConnection();
                }
            } catch (SessionAlreadyExistException ex) {
                LOGGER.warn("No remote session possible to {}, a session is already in progress ", destID, ex);
                // Unlike the server-connect dialog, this call passes no parent frame.
                DialogFactory.getInstance().showMessageDialog(MainFrame.BUNDLE.getString("com.valsato.rdc.datatransport.session-already-in-progress.text"),
                        MainFrame.BUNDLE.getString("com.valsato.rdc.datatransport.session-already-in-progress.title"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else {
            DialogFactory.getInstance().showMessageDialog(MainFrame.BUNDLE.getString("RDC.ConnectToClient.NoConnection.error.dialog.text"),
                    MainFrame.BUNDLE.getString("RDC.ConnectToClient.NoConnection.error.dialog.title"),
                    JOptionPane.ERROR_MESSAGE);
            // A connection that exists but is not connected is reset here.
            if (connection != null) {
                connection.resetConnection();
            } else {
                LOGGER.warn("There is no existent connection.");
            }
        }
    }

    @Override
    public void disconnectFromClient() {
        LOGGER.info("Sending DisconnectDto and reset session");
        if (connection != null) {
            // Nothing happens without an active session. The local session reset runs even if
            // sending the disconnect fails.
            if (connection.isSessionActive()) {
                try {
                    connection.getRemoteSession().sendDisconnect("");
                } catch (IOException ex) {
                    LOGGER.error("Failed to send DisconnectDto", ex);
                }
                connection.getRemoteSession().getClient().regularResetSession();
            }
        }
    }

    @Override
    public void initialize(JFrame frame) {
        LOGGER.debug("initialize() called ...");
        DialogFactory.getInstance().setParentFrame(frame);
        // Must run before connectToServer, which needs the connection this creates. Each call
        // builds a new connection object.
        createConnection();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends DartPlugin> T getRemotePlugin(Class<T> plugin) {
        if (connection != null) {
            // The client is null when there is no remote session, and the null check below then
            // returns null.
            AbstractClient client = connection.getRemoteSession() != null ? connection.getRemoteSession().getClient() : null;
            // Only a request for TokenDartPlugin from a customer client is answered. Every other
            // combination returns null.
            if (client != null && client.isOfType(AbstractClient.ClientType.CUSTOMER) && plugin == TokenDartPlugin.class) {
                return (T) ((CustomerClient) client).getRemoteDongle();
            }
        }
        return null;
    }

    @Override
    public synchronized Properties getProperties() {
        final Properties props = new Properties();
        // With a connection but no customer client, the result is empty and has no
        // USE_REMOTE_DONGLE key. Only a missing connection sets it to "false".
        if (connection != null) {
            AbstractClient client = connection.getRemoteSession() != null ? connection.getRemoteSession().getClient() : null;
            if (client != null && client.isOfType(AbstractClient.ClientType.CUSTOMER)) {
                props.setProperty("USE_REMOTE_DONGLE", Boolean.toString(client.isRemoteTokenActive()));
            }
        } else {
            props.setProperty("USE_REMOTE_DONGLE", Boolean.toString(false));
        }
        return props;
    }

    @Override
    public void logRemote(Map<String, String> data) {
        if (connection != null) {
            AbstractClient client = connection.getRemoteSession() != null ? connection.getRemoteSession().getClient() : null;
            // The data is dropped unless a customer client has an active session.
            if (client != null && client.isOfType(AbstractClient.ClientType.CUSTOMER)
                    && connection.isSessionActive()) {
                ((CustomerClient) client).logConfigUpdate(data);
            }
        }
    }

    @Override
    public void addListener(RemoteClientListener listener) {
        remClientSubscribers.add(listener);
    }

    @Override
    public void removeListener(RemoteClientListener listener) {
        remClientSubscribers.remove(listener);
    }

    /**
     * This method is used to create the connection with the factory method
     */
    private void createConnection() {
        // Each session the connection creates is a new RemoteSession built from the factory's
        // arguments.
        SessionFactory sessionFactory = RemoteSession::new;
        // Passes this plugin, the token plugin proxy and appVersion to the new connection.
        connection = new ServerConnectionImpl(this, TokenPluginProxy.getInstance(), appVersion, sessionFactory);
    }


    @Override
    public void updateFlashState(boolean newState) {
        if (connection != null) {
            AbstractClient client = connection.getRemoteSession() != null ? connection.getRemoteSession().getClient() : null;
            // Flash state changes are forwarded only to a customer client and are ignored
            // otherwise.
            if (client != null && client.isOfType(AbstractClient.ClientType.CUSTOMER)) {
                LOGGER.debug("flash state update '{}' received", newState);
                ((CustomerClient) client).fireFlashStateChanged(newState);
            }
        }
    }

    /**
     * Checks if the destination client id is qualified for connection. Address is not equal to own client's
     * id and is accepted as a valid id by the server connection
     *
     * @param destinationId destination client id to check
     * @throws IOException if address equals own id or is not a valid id
     */
    private void checkClientIdValidity(String destinationId) throws IOException {
        // StringUtils.equals treats null safely, so a null destination matches a null own id and
        // is rejected.
        String ourId = connection.getClientId();
        if (StringUtils.equals(destinationId, ourId)) {
            throw new IOException("Cannot connect to own client. Our ID: " + ourId + ", entered ID: " + destinationId);
        }
        // The cast holds for connections built by createConnection, which always creates a
        // ServerConnectionImpl.
        if (!((ServerConnectionImpl) connection).isClientIdValid(destinationId)) {
            throw new IOException("Destination client id (" + destinationId + ") is not valid");
        }
    }

    @Override
    public void fireSessionReset() {
        // A session reset reports state false with a null peer, while fireDisconnected below
        // reports an empty server string instead.
        remClientSubscribers.forEach(listener -> listener.onSessionStateChanged(false, null));
    }

    @Override
    public void fireConnected(String server) {
        remClientSubscribers.forEach(listener -> listener.onConnectionStateChanged(true, server));
    }

    @Override
    public void fireDisconnected() {
        remClientSubscribers.forEach(listener -> listener.onConnectionStateChanged(false, ""));
    }

    @Override
    public void fireSessionEstablished(String peerId) {
        remClientSubscribers.forEach(listener -> listener.onSessionStateChanged(true, peerId));
    }

    @Override
    public void fireClientIDChanged(String id) {
        remClientSubscribers.forEach(idListener -> idListener.onClientIDChanged(id));
    }

    public AbstractClient.ClientType getClientType() {
        // Needs a connection with a current remote session and client; without them this
        // dereferences null.
        return this.connection.getRemoteSession().getClient().getType();
    }

    public void addConnectRequestListener(ConnectRequestListener listener) {
        // Connect-request listeners are kept apart from remClientSubscribers and are notified only
        // by fireConnectRequestSent.
        conRequestSubscribers.add(listener);
    }

    public void fireConnectRequestSent() {
        conRequestSubscribers.forEach(ConnectRequestListener::onConnectRequestSent);
    }

    @Override
    public synchronized void setAppFrame(JFrame frame) {
        // Updates only the dialog parent frame, unlike initialize, which also builds the
        // connection.
        DialogFactory.getInstance().setParentFrame(frame);
    }

    /**
     * interface to notify DART about the finished connect request message
     */
    public interface ConnectRequestListener {

        /**
         * sent, if the connect request was sent
         */
        void onConnectRequestSent();
    }
}
