/*
 * Keeps this client registered with a remote REST server, carries DTO messages to and from other
 * clients through it, and owns the single remote session built on that channel. connect validates
 * the properties, builds the Jersey client with basic auth, the bundled truststore and an optional
 * proxy, reads the server version and POSTs to v1/clients to obtain a client ID. It then opens a
 * server-sent event stream and starts a periodic ID check. Inbound events reach onEvent: pings are
 * answered with a pong on a separate thread, and other events are deserialized and handed to the
 * session. Send failures go through onSendError, which checks internet and server reachability
 * before resetConnection tears everything down. client, baseUrl and the timeouts are set only by
 * connect, so every REST call needs a prior connect.
 */
package com.valsato.rdc.datatransport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.ClientPropertiesFactory;
import com.valsato.dart2.bosch.remote.common.dto.MapperFactory;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.framework.util.ProxyManager;
import com.valsato.dart2.framework.util.Version;
import com.valsato.dart2.framework.util.benchmark.Stopwatch;
import com.valsato.rdc.RemotePluginImpl;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.gui.frame.MainFrame;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.SslConfigurator;
import org.glassfish.jersey.apache.connector.ApacheClientProperties;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.sse.EventListener;
import org.glassfish.jersey.media.sse.EventSource;
import org.glassfish.jersey.media.sse.InboundEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link NetworkConnection} interface
 *
 */
public class ServerConnectionImpl implements NetworkConnection, EventListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnectionImpl.class);
    /**
     * Removed before parsing, so "1.2.3-SNAPSHOT" is parsed as "1.2.3".
     */
    private static final String VERSION_SNAPSHOT_EXTENSION = "-SNAPSHOT";
    /**
     * Shown through the session's client by evaluateConnection when no public host can be reached.
     */
    private static final String CONN_ERROR_INFO_NOINTERNET = MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.internetNotAvailable.text");
    /**
     * Shown through the session's client by evaluateConnection when public hosts answer but the
     * server root does not.
     */
    private static final String CONN_ERROR_INFO_REMOTESERVER_NOT_AVAILABLE = MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.noConnectionToServer.text");
    /**
     * Period in milliseconds between client ID checks by the connection timer.
     */
    private static final int CHECK_CONNECTION_PERIOD = 5000; // 5 sec
    /**
     * Delay in milliseconds before the first client ID check after connect.
     */
    private static final int CHECK_CONNECTION_INITIAL_DELAY = 1000; // 1 sec
    private RemotePluginImpl remotePlugin; // Remote plugin to fire the events
    /**
     * Null means not registered, so isConnected returns false without a request. Changed only
     * through setClientId, which also notifies the plugin.
     */
    private String ourId = null; // Our client ID
    /**
     * Opened by openEventSource during connect, then closed and nulled by resetConnection.
     */
    private EventSource source; // HTTP source
    // mapper to serialize/deserialize our DTO messages
    private final ObjectMapper mapper = MapperFactory.newMapper();
    private URI baseUrl; // Base URL of remote server
    /**
     * Copied from the properties in connect and applied to each target built by getFunction.
     */
    private int connectTimeout; // connection timeout when connecting to server
    /**
     * Copied from the properties in connect. It is set only per target in getFunction and never on
     * the client as a whole.
     */
    private int readTimeout; // timeout to wait for server reaction
    private final TokenPluginProxy tokenPluginProxy;
    /**
     * Stays the all-zero default when the constructor cannot parse the given version string.
     */
    private Version myAppVersion = new Version(0, 0, 0, 0, 0); //default empty version
    /**
     * Rebuilt by initAuthentificationAndSecurity on every connect. getFunction and openEventSource
     * both use it, so they fail with a null client before the first connect.
     */
    private Client client = null; //new jax Rest Client
    /**
     * Password for the truststore resource loaded in getSSLContext.
     */
    private final static String PW_TRUSTSTORE = "<truststore-password>";
    /**
     * Replaced by a fresh JKS instance on every getSSLContext call.
     */
    private KeyStore trustStore = null;
    /**
     * Filled in by connect from the server root before registration; null until then.
     */
    private Version serverVersion;
    /**
     * Holds at most one session. createSession refuses a second one, and resetSession clears it.
     */
    private AtomicReference<Session> remSession = new AtomicReference<>(null);
    /* Session factory to create the remote session */
    private final SessionFactory sessionFactory;
    /**
     * Single worker thread, so pongs are sent one at a time without blocking the event source
     * thread that calls onEvent.
     */
    private Executor pingExecutor = Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder()
            .namingPattern("PingEventExecutor-%d")
            .build());
    /**
     * Lets only one failing send run evaluateConnection. resetConnection clears it again so that a
     * later failure can evaluate anew.
     */
    private AtomicBoolean evaluatingConn = new AtomicBoolean(false);
    /**
     * Created by connect only when null and nulled by stopConnectionCheckTimer, so each connect
     * after a reset starts a new timer.
     */
    private Timer conCheckTimer;
    private CheckClientIdAvailableTimerTask conCheckTimerTask;
    /**
     * Properties map from the registration response; getClientConfigurations reads its
     * "client.config" entry.
     */
    private Map<String, Object> clientProperties;

    public ServerConnectionImpl(RemotePluginImpl remPlugin, TokenPluginProxy tokenProxy, String appVersion, SessionFactory sessFactory) {
        LOGGER.info("Creating remote client connection...");
        // All four collaborators are required; the version string is dereferenced below and the
        // others are used by later calls.
        if (remPlugin == null || tokenProxy == null || appVersion == null || sessFactory == null) {
            throw new IllegalArgumentException("Parameter must not be null");
        }
        this.remotePlugin = remPlugin;
        this.tokenPluginProxy = tokenProxy;
        this.sessionFactory = sessFactory;
        try {
            // A version that still fails to parse is only logged, and myAppVersion keeps its zero
            // default rather than failing construction.
            myAppVersion = Version.parse(appVersion.replace(VERSION_SNAPSHOT_EXTENSION, ""));
        } catch (IOException | NumberFormatException ex) {
            LOGGER.error("Failed to parse application version", ex);
        }
    }

    /**
     * Builds the Jersey client for one connect. Without a proxy it uses the default connector with
     * the bundled SSL context and basic auth. With a proxy it switches to the Apache connector
     * with a pooling connection manager and a request config that names the proxy.
     */
    private void initAuthentificationAndSecurity(ConnectionProperties connProperties) {
        ClientConfig clientConfig = new ClientConfig();
        URI proxyUri = connProperties.getProxyURI();
        // The proxy URI is the only switch: null means direct connections and no Apache-specific
        // settings.
        boolean isProxyActive = proxyUri != null;

        //Connection Pool Manager and Proxy settings
        if (isProxyActive) {
            LOGGER.debug("Proxy active - Using apache Connection Provider");
            ProxyUriParser proxySettings = new ProxyUriParser(proxyUri);
            // Host and port taken from the proxy URI; used below as the proxy in the Apache
            // request config.
            HttpHost proxyHost = new HttpHost(proxySettings.getHost(), proxySettings.getPort());
            // Connection Pool Manager
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(getSSLContext(), SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Maps each URL scheme to a socket factory, so the pool can open both https and plain
            // http connections.
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("https", sslsf)
                    .register("http", new PlainConnectionSocketFactory())
                    .build();

            PoolingHttpClientConnectionManager connMan = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER, connMan);
            // Marks the manager as shared, so closing the Jersey client does not shut the pool
            // down.
            clientConfig.property(ApacheClientProperties.CONNECTION_MANAGER_SHARED, true);
            // The proxy URI property is set only when the proxy URI carries a username. Explicit
            // user and password properties are added only in the custom proxy mode.
            if (StringUtils.isNotEmpty(proxySettings.getUsername())) {
                LOGGER.debug("Enabling proxy authentication with username {}", proxySettings.getUsername());
                clientConfig.connectorProvider(new ApacheConnectorProvider());
                clientConfig.property(ClientProperties.PROXY_URI, proxyUri);
                boolean isCustom = ProxyManager.getInstance().getMode().equals(ProxyManager.ProxyMode.CUSTOM);
                // Additional user/pw props for custom proxies
                if (isCustom) {
                    clientConfig.property(ClientProperties.PROXY_USERNAME, proxySettings.getUsername());
                    clientConfig.property(ClientProperties.PROXY_PASSWORD, proxySettings.getPassword());
                }
            }
            // The Apache connector takes the proxy and connect timeout from this request config,
            // not from the Jersey client properties.
            clientConfig.property(ApacheClientProperties.REQUEST_CONFIG, RequestConfig.custom()
                    .setProxy(proxyHost)
                    .setConnectTimeout(connProperties.getConnectTimeout())
                    .build());
            // Set for every proxied setup, including when no username is given.
            clientConfig.connectorProvider(new ApacheConnectorProvider());
        }

        //RestClient Authentification
        HttpAuthenticationFeature feature = HttpAuthenticationFeature.basic(connProperties.getUsername(), connProperties.getPassword());
        clientConfig.register(JacksonFeature.class);
        clientConfig.register(feature);
        // Each getSSLContext call reloads the truststore, so this context is separate from the one
        // given to the Apache pool above.
        client = ClientBuilder.newBuilder().withConfig(clientConfig).sslContext(getSSLContext()).build();
        // Client-wide default; getFunction sets the same connect timeout again per target together
        // with the read timeout.
        client.property(ClientProperties.CONNECT_TIMEOUT, connProperties.getConnectTimeout());
    }

    /**
     * Loads the JKS truststore bundled on the classpath and builds a TLSv1.2 context that trusts
     * its certificates. Keystore creation and load errors are logged only, so the context is still
     * built from whatever store results.
     */
    private SSLContext getSSLContext() {
        try {
            trustStore = KeyStore.getInstance("JKS");
        } catch (KeyStoreException e) {
            LOGGER.error("Error loading KeyStores", e);
        }
        // try-with-resources closes the resource stream whether loading succeeds or fails.
        try (InputStream stream = this.getClass().getClassLoader().getResourceAsStream("certificate/trustStore.jks")) {
            loadKeyStore(trustStore, stream, PW_TRUSTSTORE.toCharArray());
        } catch (IOException e) {
            LOGGER.error("Error loading truststore", e);
        }

        return SslConfigurator.newInstance().trustStore(trustStore).securityProtocol("TLSv1.2").createSSLContext();
    }

    /**
     * Any algorithm, certificate or I/O error while loading is logged and not passed on to the
     * caller.
     */
    private void loadKeyStore(KeyStore store, InputStream stream, char[] password) {
        try {
            store.load(stream, password);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            LOGGER.error("Error accessing certificates in client keystore", e);
        }
    }

    private WebTarget getFunction(String relativeUri) throws MalformedURLException, URISyntaxException {
        URI uri = new URL(baseUrl.toURL(), relativeUri).toURI();
        WebTarget target = client.target(uri);
        target.property(ClientProperties.CONNECT_TIMEOUT, connectTimeout);
        target.property(ClientProperties.READ_TIMEOUT, readTimeout);
        return target;
    }

    @Override
    public synchronized boolean isConnected() {
        // With an ID this makes a network call through pingServer, which can also reset the whole
        // connection if the ID is rejected.
        return ourId != null ? pingServer() : false;
    }

    @Override
    public synchronized boolean isSessionActive() {
        // A session alone is not enough; the connection check runs too and may reset both.
        return remSession.get() != null ? isConnected() : false;

    }

    public Map<String, String> getUpdatedAuditLogInfo() {
        // These are the audit properties sent as the registration body. They carry the current
        // client ID, the token ID, the token's "User level" entry and this application's version.
        return ClientPropertiesFactory.getClientProperties(ourId, tokenPluginProxy.getId(), tokenPluginProxy.getTokenProperties().get("User level"), myAppVersion.toString());
    }

    @Override
    public synchronized void connect(ConnectionProperties connPropertys) throws RemoteServerConnectException {

        // All arguments are checked before any state is changed, so an invalid call leaves the
        // previous connection settings intact.
        if (connPropertys.getBaseUrl() == null) {
            throw new IllegalArgumentException("Baseurl is a mandatory parameter");
        }
        if (connPropertys.getConnectTimeout() < 0 || connPropertys.getReadTimeout() < 0) {
            throw new IllegalArgumentException("Timeout has to be >= 0");
        }
        if (connPropertys.getUsername() == null || connPropertys.getPassword() == null) {
            throw new IllegalArgumentException("Remote Server Credentials for REST interfaces not set");
        }
        readTimeout = connPropertys.getReadTimeout();
        connectTimeout = connPropertys.getConnectTimeout();
        baseUrl = connPropertys.getBaseUrl();
        LOGGER.info("Using remote server URL '{}'", baseUrl);
        //initializing required resources
        initAuthentificationAndSecurity(connPropertys);
        try {
            // Register our client at backend and obtain out client ID
            LOGGER.info("Register client on backend...");
            // Built from the current ourId before registration replaces it.
            Entity<?> serializedLoggingInfo = Entity.json(getUpdatedAuditLogInfo());
            // The server version is read before registering. If the server root fails, its
            // IOException becomes a RemoteServerConnectException and no client ID is requested.
            serverVersion = readServerVersion();
            LOGGER.info("Remote Server Version: {}", serverVersion.toString());
            WebTarget functionRegister = getFunction("v1/clients");
            Response resp = functionRegister.request(MediaType.APPLICATION_JSON).post(serializedLoggingInfo);
            try {
                // Only 200 counts as success; the error message includes the status and the
                // response body.
                if (resp.getStatus() != Response.Status.OK.getStatusCode()) {
                    throw new RemoteServerConnectException("Error getting client ID (Code " + resp.getStatus() + ", Body '" + resp.readEntity(String.class) + "')");
                }
                // The response yields the assigned ID (destinationId) and the property map kept
                // for getClientConfigurations.
                ConnectResponseEntity parsedResp = resp.readEntity(ConnectResponseEntity.class);
                clientProperties = parsedResp.properties;
                LOGGER.info("Client ID received: {} with properties {}", parsedResp.destinationId, clientProperties);
                setClientId(parsedResp.destinationId);
            } finally {
                // Closed in finally so the connection is released even when the status check
                // throws.
                resp.close();
            }
            // Fire state change
            remotePlugin.fireConnected(baseUrl.toString());
            // Now we open our HTTP data channel
            openEventSource();

            // start backgound timer to constantly check the clientId validity
            if (conCheckTimer == null) {
                conCheckTimer = new Timer("CheckConnectionTimer");
                // The task receives the ID that is current now. With the delays above, the first
                // check runs about 1 s after connect and then every 5 s.
                conCheckTimerTask = new CheckClientIdAvailableTimerTask(this, ourId);
                conCheckTimer.scheduleAtFixedRate(conCheckTimerTask, CHECK_CONNECTION_INITIAL_DELAY, CHECK_CONNECTION_PERIOD);
                LOGGER.debug("Started CheckConnectionTimer");
            }
        } catch (MalformedURLException | URISyntaxException e) {
            LOGGER.error("Malformed URL, unable to connect to server", e);
            throw new RemoteServerConnectException("Malformed URL, unable to connect to server");
        } catch (IOException | ProcessingException e) {
            LOGGER.error("No network connection on register backend", e);
            throw new RemoteServerConnectException("No network connection on register backend");
        }
    }

    /**
     * Cancels the task and the timer and then nulls the timer, so the next connect creates both
     * again. Not synchronized, but also called from the synchronized resetConnection.
     */
    public void stopConnectionCheckTimer() {
        if (conCheckTimer != null) {
            conCheckTimerTask.cancel();
            conCheckTimer.cancel();
            conCheckTimer = null;
            LOGGER.debug("Stopped ConnectionCheckTimer");
        }
    }

    @Override
    public synchronized void disconnect() {
        LOGGER.info("Disconnecting remote connection");
        resetConnection();
    }

    @Override
    public synchronized void resetConnection() {
        LOGGER.info("Resetting remote connection");
        stopConnectionCheckTimer();
        // just declare connection as down
        setClientId(null);
        // Close our source
        if (source != null) {
            source.close();
            source = null;
        }
        // reset session if active
        evaluatingConn.set(false);
        remotePlugin.fireDisconnected();
        resetSession();
    }

    @Override
    public boolean pingServer() {
        LOGGER.trace("Ping remote server...");
        Stopwatch sw = new Stopwatch();
        sw.start();
        // Check that our client ID is still known to the server
        boolean result = isClientIdValid(ourId);
        if (!result) {
            LOGGER.warn("Our Client ID {} is not valid anymore", ourId);
            resetConnection();
        }
        sw.stop();
        LOGGER.trace("Ping took {} ms and returned {}", sw.getMillisecondsElapsed(), result);
        return result;
    }

    /**
     * GETs the server root, reads "$.version" from the JSON body and strips the snapshot suffix
     * before parsing. A non-200 status and URL errors both come back as IOException.
     */
    private Version readServerVersion() throws IOException {
        LOGGER.debug("Get remote server version...");
        try {
            WebTarget functionConCheck = getFunction("");
            Response resp = functionConCheck.request(MediaType.APPLICATION_JSON).get();
            try {
                if (resp.getStatus() == Response.Status.OK.getStatusCode()) {
                    String entity = resp.readEntity(String.class);
                    String version = JsonPath.read(entity, "$.version");
                    version = version.replace(VERSION_SNAPSHOT_EXTENSION, "");
                    return Version.parse(version);
                }
                throw new IOException("Error on obtaining remote server version (Code " + resp.getStatus() + ", Body '" + resp.readEntity(String.class) + "')");
            } finally {
                resp.close();
            }
        } catch (MalformedURLException | URISyntaxException ex) {
            throw new IOException("Error fetching server version", ex);
        }
    }

    /**
     * Every change, including the reset to null, is reported to the plugin.
     */
    private void setClientId(String id) {
        this.ourId = id;
        remotePlugin.fireClientIDChanged(ourId);
    }

    /**
     * Subscribes to v1/clients/{ourId}/connections. Registering this object as listener routes
     * each inbound event to onEvent, and open starts delivery.
     */
    private void openEventSource() throws MalformedURLException, URISyntaxException {
        LOGGER.debug("Open event source...");
        URI uri = new URL(baseUrl.toURL(), "v1/clients/" + ourId + "/connections").toURI();
        source = EventSource.target(client.target(uri)).build();
        source.register(this);
        source.open();
    }

    @Override
    public void send(Dto dto, String destinationId) throws IOException {
        try {
            // POST the message via REST
            WebTarget serviceFunction = getFunction("v1/clients/" + destinationId + "/connections/" + ourId);
            // Start timer
            Stopwatch sw = new Stopwatch();
            sw.start();
            // Send the message to client ID. Client id is used as path param here
            Response resp = serviceFunction.request(MediaType.APPLICATION_JSON).post(Entity.json(mapper.writeValueAsString(dto)));
            // Stop timer
            try {
                sw.stop();
                LOGGER.trace("Sending DTO '{}' took {} ms", dto.getClass().getSimpleName(), sw.getMillisecondsElapsed());
                if (resp.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                    String respBody = resp.readEntity(String.class);
                    // Error sending
                    LOGGER.error("Error sending message. Server status: {}, Body: {}", resp.getStatus(), respBody);
                    // Called before throwing, so the connection may already be reset when the
                    // caller sees the exception.
                    onSendError();
                    throw new IOException("Error sending message. Server returned status " + resp.getStatus());
                }
            } finally {
                resp.close();
            }
        } catch (SocketException e) {
            LOGGER.error("No network connection", e);
            onSendError();
        } catch (ProcessingException | UnknownHostException e) {
            LOGGER.error("Error sending {} to '{}'", dto.getClass().getSimpleName(), destinationId, e);
            onSendError();
        } catch (MalformedURLException | URISyntaxException ex) {
            LOGGER.error("Unable to perform call to url", ex);
            resetConnection();
        }
    }

    /**
     * With no session, the connection is reset at once. With a session, only the caller that flips
     * evaluatingConn from false to true checks reachability, sets the error text and resets.
     * Concurrent failures return early; the reset clears the flag for the next one.
     */
    private synchronized void onSendError() {
        if (remSession == null || remSession.get() == null) {
            resetConnection();
            return;
        }
        if (!evaluatingConn.compareAndSet(false, true)) {
            return;
        } else {
            evaluateConnection();
        }
        resetConnection();
    }

    /**
     * Treats the internet as reachable if a TCP connection to port 80 of any of four public hosts
     * succeeds within TIMEOUT milliseconds each.
     */
    private class InternetAvailabilityChecker {
        private final static int TIMEOUT = 1000;

        public boolean isInternetAvailable() throws IOException {

            // Short-circuits at the first reachable host, so the connect attempts can take up to
            // four timeouts when none answers.
            return isHostAvailable("google.com") || isHostAvailable("amazon.com") || isHostAvailable("facebook.com") || isHostAvailable("apple.com");
        }

        private boolean isHostAvailable(String hostName) throws IOException {
            try {
                try (Socket socket = new Socket()) {
                    int port = 80;
                    InetSocketAddress socketAddress = new InetSocketAddress(hostName, port);

                    socket.connect(socketAddress, TIMEOUT);

                    return true;
                }
            } catch (Exception ex) {
                LOGGER.error("No internet available", ex);
                return false;
            }
        }
    }

    /**
     * Checks the internet first and the server root only if the internet is reachable. It then
     * stores a matching message on the session's client. Its caller has already made sure a
     * session exists.
     */
    private boolean evaluateConnection() {
        LOGGER.trace("Evaluate connection after connection break...");
        boolean inetAvailable = false;
        boolean serverAvailable = false;
        try {
            LOGGER.trace("Check internet connection ...");
            inetAvailable = new InternetAvailabilityChecker().isInternetAvailable();
        } catch (IOException ex) {
            LOGGER.error("No internet available", ex);
        }
        if (inetAvailable) {
            LOGGER.trace("Check connection to remote server ...");
            try {
                // Any exception, not only I/O, marks the server as unavailable.
                Version servVersion = readServerVersion();
                if (servVersion != null) {
                    serverAvailable = true;
                }
            } catch (Exception ex) {
                LOGGER.error("Remote Server not available", ex);
            }
        }
        if (!inetAvailable) {
            // The missing-internet message takes priority; the server message is set only when the
            // internet check passed.
            remSession.get().getClient().setConnectionErrorInfo(CONN_ERROR_INFO_NOINTERNET);
        } else if (!serverAvailable) {
            remSession.get().getClient().setConnectionErrorInfo(CONN_ERROR_INFO_REMOTESERVER_NOT_AVAILABLE);
        }
        LOGGER.debug("Internet available: {}, Server available: {}", inetAvailable, serverAvailable);
        return inetAvailable && serverAvailable;
    }

    /**
     * Answers a server ping by POSTing "pong" to this client's own connection path. A non-204
     * status is only logged, processing failures go through onSendError, and URL errors are only
     * logged.
     */
    private void sendPong() {
        try {
            // POST the message via REST
            WebTarget serviceFunction = getFunction("v1/clients/" + ourId + "/connections/" + ourId);
            Stopwatch sw = new Stopwatch();
            sw.start();
            // Send the message to client ID. Client id is used as path param here
            Response resp = serviceFunction.request(MediaType.APPLICATION_JSON).post(Entity.json("pong"));
            sw.stop();
            try {
                if (resp.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
                    // Error sending
                    LOGGER.error("Error sending pong. Server returned status: {}, Body: {}", resp.getStatus(), resp.readEntity(String.class));
                } else {
                    LOGGER.trace("Sending Pong took {} ms", sw.getMillisecondsElapsed());
                }
            } finally {
                resp.close();
            }
        } catch (ProcessingException e) {
            LOGGER.error("Error sending pong", e);
            onSendError();
        } catch (MalformedURLException | URISyntaxException ex) {
            LOGGER.error("Unable to send pong", ex);
        }
    }

    @Override
    public String getClientId() {
        return ourId;
    }

    @Override
    public void onEvent(InboundEvent inboundEvent) {
        LOGGER.debug("Received inbound event '{}' from '{}'", inboundEvent.getName(), inboundEvent.getId());
        if (StringUtils.equals(inboundEvent.getName(), "ping")) {
            LOGGER.debug("Client: Ping received");
            pingExecutor.execute(() -> {
                sendPong();
            });
        } else {
            try {
                // Read DTO
                Dto dto = mapper.readValue(inboundEvent.readData(), Dto.class);
                if (dto instanceof ConnectRequestDto) {
                    // Create session when connect request is received
                    createSession(AbstractClient.ClientType.CUSTOMER, inboundEvent.getId());
                }
                // When a session is active, forward the dto to the session
                if (remSession.get() != null) {
                    // A ConnectRequestDto that has just created a session is also forwarded to
                    // that session here.
                    remSession.get().onRx(inboundEvent.getId(), dto);
                } else {
                    LOGGER.warn("Received data while no session is active. Data {} dropped", dto.getClass().getSimpleName());
                }
            } catch (IOException e) {
                LOGGER.error("Error when trying to deserialize incoming dto", e);
            } catch (SessionAlreadyExistException ex) {
                LOGGER.warn("Received connect request dto, while remote session already exists. Connect request dropped", ex);
            }
        }
    }

    @Override
    public void resetSession() {
        LOGGER.info("Resetting remote session");
        if (remSession.get() != null) {
            // Reset session
            remSession.get().reset();
            remSession.set(null);
        }
    }

    @Override
    public Session createSession(AbstractClient.ClientType type, String destinationId) throws SessionAlreadyExistException {
        LOGGER.info("Preparing remote session to {}...", destinationId);
        if (remSession.get() != null) {
            // Refuse connect request, as a session already exists
            ConnectResponseDto connectResponse = new ConnectResponseDtoImpl();
            connectResponse.setResponse(false);
            try {
                send(connectResponse, destinationId);
            } catch (IOException e) {
                LOGGER.error("Error sending {} while a session is already in progress", connectResponse.getClass().getSimpleName(), e);
            }
            throw new SessionAlreadyExistException("Cannot create remote session. A remote session already exists");
        }
        LOGGER.info("Creating {} Client", type);
        // The factory receives this connection, so the new session sends and fires events through
        // it.
        remSession.set(sessionFactory.createSession(this, type, destinationId));
        return remSession.get();
    }

    @Override
    public Session getRemoteSession() {
        return remSession.get();
    }

    public void fireSessionEstablished(String peerId) {
        remotePlugin.fireSessionEstablished(peerId);
    }

    public void fireSessionReset() {
        remotePlugin.fireSessionReset();
    }

    // PUBLIC UTILITY METHODS
    public boolean isClientIdValid(String id) {
        LOGGER.info("Checking if client id {} is valid...", id);
        try {
            WebTarget functionConCheck = getFunction("v1/clients/" + id);
            Response resp = functionConCheck.request(MediaType.APPLICATION_JSON).get();
            try {
                if (resp.getStatus() == Response.Status.OK.getStatusCode()) {
                    LOGGER.info("Client id {} is valid", id);
                    String entity = resp.readEntity(String.class);
                    LOGGER.trace("Client Entitity: {}", entity);
                    return true;
                } else {
                    LOGGER.warn("Client ID '{}' is not valid . Error Code {}", id, resp.getStatus());
                }
            } finally {
                resp.close();
            }
        } catch (MalformedURLException | URISyntaxException ex) {
            LOGGER.error("Error checking client id validity", ex);
        } catch (ProcessingException e) {
            LOGGER.error("No network connection on checking client id validity", e);
        }
        return false;
    }

    /**
     * Reads the "application.version" entry of the client's properties, strips the snapshot suffix
     * and parses it. A non-200 status, URL error or parse failure returns null.
     */
    public Version getAppVersionFromClient(String clientId) {
        try {
            WebTarget functionConCheck = getFunction("v1/clients/" + clientId);
            Response resp = functionConCheck.request(MediaType.APPLICATION_JSON).get();
            try {
                if (resp.getStatus() == Response.Status.OK.getStatusCode()) {
                    String entity = resp.readEntity(String.class);
                    String version = JsonPath.read(entity, "$.properties.['application.version']");
                    LOGGER.info("App-Version of destination client: {}", version);
                    version = version.replace(VERSION_SNAPSHOT_EXTENSION, "");
                    return Version.parse(version);
                } else {
                    LOGGER.error("Error getting appversion from client {},{}", clientId, resp.getStatus());
                    return null;
                }
            } finally {
                resp.close();
            }
        } catch (MalformedURLException | URISyntaxException e) {
            LOGGER.error("Error getting properties of client {}", clientId, e);
        } catch (IOException | NumberFormatException ex) {
            LOGGER.error("Failed to parse application version", ex);
        }
        return null;
    }

    /**
     * Asks the server whether destinationId and this client are compatible through
     * v1/clients/{destinationId}/compatible/{ourId}. "$.result" is read as a boolean. A non-200
     * status or URL error leaves the default false.
     */
    public boolean isCompatibleByServerCheck(String destinationId) {
        boolean compatible = false;

        try {
            // GET the compatibility result via REST
            WebTarget serviceFunction = getFunction("v1/clients/" + destinationId + "/compatible/" + ourId);
            Response resp = serviceFunction.request(MediaType.APPLICATION_JSON).get();
            try {
                if (resp.getStatus() != Response.Status.OK.getStatusCode()) {
                    LOGGER.error("Error checking client compatibility by server (Code {}, Body '{}')", resp.getStatus(), resp.readEntity(String.class));
                } else {
                    String entity = resp.readEntity(String.class);
                    compatible = JsonPath.read(entity, "$.result");
                    LOGGER.info("Server returned result of compatibility check: {}", compatible);
                }
            } finally {
                resp.close();
            }
        } catch (MalformedURLException | URISyntaxException ex) {
            LOGGER.error("Unable to check client compatibility by server", ex);

        }
        return compatible;
    }

    @Override
    public Version getAppVersion() {
        return myAppVersion;
    }

    @Override
    public Version getServerVersion() {
        return serverVersion;
    }

    /**
     * Unchecked cast of the "client.config" entry. It returns null before the first registration
     * or when the server sent no such entry.
     */
    @Override
    public Map<String, String> getClientConfigurations() {
        if (clientProperties != null && clientProperties.containsKey("client.config")) {
            return (Map<String, String>) clientProperties.get("client.config");
        }
        return null;
    }
}
