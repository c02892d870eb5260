/* Stand-in for the remote relay server that plug-in instances register at and exchange messages through
 * (the REST + server-sent-event interface ServerConnectionImpl calls), on the JDK's HttpServer and Jackson.
 * Listens on localhost only. Command line: [port] [version] [client-config.properties]; the default port is
 * the one remote_server names in the global settings, the default version 5.0.0. Prints one line per request. */
package com.valsato.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valsato.beds.settings.SettingsProxy;
import com.valsato.dart2.framework.settings.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relay server: registers clients under short digit ids and forwards posted messages to the addressed
 * client's event stream, sending a "ping" event every few seconds.
 */
public class RelayServer {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelayServer.class);
    private static final String DEFAULT_VERSION = "5.0.0";
    private static final int PING_SECONDS = 3;
    private static final String PING_EVENT = "event: ping\ndata: ping\n\n";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final int requestedPort;
    private final String version;
    private final Map<String, String> clientConfig;
    private final Map<String, RegisteredClient> clients = new ConcurrentHashMap<>();
    private final Set<String> issuedIds = ConcurrentHashMap.newKeySet();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;

    /** One registered client: its properties, its pending events and the stream currently serving them. */
    private static final class RegisteredClient {
        private final Map<String, Object> properties;
        private final BlockingDeque<String> events = new LinkedBlockingDeque<>();
        private final AtomicInteger pongs = new AtomicInteger();
        private volatile Object stream;

        private RegisteredClient(Map<String, Object> properties) {
            this.properties = properties;
        }
    }

    /**
     * @param port         the port to listen on, 0 for a free one
     * @param version      the version the base URL reports
     * @param clientConfig entries returned as "client.config" with every registration; empty for none
     */
    public RelayServer(int port, String version, Map<String, String> clientConfig) {
        this.requestedPort = port;
        this.version = version;
        this.clientConfig = new LinkedHashMap<>(clientConfig);
    }

    public synchronized void start() throws IOException {
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "relay-" + r.hashCode());
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Number of "pong" answers the given client has posted to its own id. */
    public int getPongCount(String id) {
        RegisteredClient c = clients.get(id);
        return c == null ? 0 : c.pongs.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        int status;
        try {
            if (!isAuthorized(ex)) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"relay\"");
                status = reply(ex, 401, null);
            } else if (p.length == 1 && p[0].isEmpty() && "GET".equals(method)) {
                status = reply(ex, 200, single("version", version));
            } else if (p.length < 2 || !"v1".equals(p[0]) || !"clients".equals(p[1])) {
                status = reply(ex, 404, null);
            } else if (p.length == 2 && "POST".equals(method)) {
                status = reply(ex, 200, register(ex.getRequestBody()));
            } else if (p.length == 3 && "GET".equals(method)) {
                status = clients.containsKey(p[2]) ? reply(ex, 200, describe(p[2])) : reply(ex, 404, null);
            } else if (p.length == 5 && "compatible".equals(p[3]) && "GET".equals(method)) {
                status = reply(ex, 200, single("result", isCompatible(p[2], p[4])));
            } else if (p.length == 4 && "connections".equals(p[3]) && "GET".equals(method)) {
                RegisteredClient c = clients.get(p[2]);
                if (c == null) {
                    status = reply(ex, 404, null);
                } else {
                    LOGGER.info("{} {} -> 200 event stream", method, path);
                    stream(ex, p[2], c);
                    return;
                }
            } else if (p.length == 5 && "connections".equals(p[3]) && "POST".equals(method)) {
                status = post(p[2], p[4], IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8)) ? reply(ex, 204, null) : reply(ex, 404, null);
            } else {
                status = reply(ex, 404, null);
            }
        } catch (Exception e) {
            LOGGER.error("{} {} failed", method, path, e);
            status = reply(ex, 500, null);
        }
        LOGGER.info("{} {} -> {}", method, path, status);
    }

    /** Compares the Basic credentials with the ones the internal settings hold for the plug-in. */
    private boolean isAuthorized(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return false;
        }
        String expected;
        try {
            Settings internal = SettingsProxy.getInstance().getInternalSettings();
            expected = internal.getEncryptedProperty("com.valsato.rdc.serverconnection.username", "encryptionKey")
                    + ":" + internal.getEncryptedProperty("com.valsato.rdc.serverconnection.password", "encryptionKey");
        } catch (Exception e) {
            LOGGER.error("Cannot read the expected credentials from the internal settings", e);
            return false;
        }
        try {
            return expected.equals(new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private Map<String, Object> register(InputStream body) throws IOException {
        @SuppressWarnings("unchecked")
        Map<String, Object> props = MAPPER.readValue(body, LinkedHashMap.class);
        if (!clientConfig.isEmpty()) {
            props.put("client.config", clientConfig);
        }
        String id;
        do {
            id = String.valueOf(100000000 + random.nextInt(900000000));
        } while (!issuedIds.add(id));
        clients.put(id, new RegisteredClient(props));
        return describe(id);
    }

    private Map<String, Object> describe(String id) {
        Map<String, Object> m = single("destinationId", id);
        m.put("properties", clients.get(id).properties);
        return m;
    }

    private boolean isCompatible(String dest, String src) {
        RegisteredClient d = clients.get(dest);
        RegisteredClient s = clients.get(src);
        return d != null && s != null && d.properties.get("application.version") != null
                && d.properties.get("application.version").equals(s.properties.get("application.version"));
    }

    /** Queues the body as one event for dest; a "pong" a client posts to itself only answers a ping. */
    private boolean post(String dest, String src, String body) {
        RegisteredClient d = clients.get(dest);
        if (d == null) {
            return false;
        }
        if (dest.equals(src) && "pong".equals(body.trim().replace("\"", ""))) {
            d.pongs.incrementAndGet();
            return true;
        }
        StringBuilder event = new StringBuilder("event: message\nid: ").append(src).append('\n');
        for (String line : body.split("\r\n|\r|\n", -1)) {
            event.append("data: ").append(line).append('\n');
        }
        d.events.add(event.append('\n').toString());
        return true;
    }

    /** Serves the client's events until writing fails (then the client is unregistered) or a newer stream takes over. */
    private void stream(HttpExchange ex, String id, RegisteredClient c) throws IOException {
        Object me = new Object();
        c.stream = me;
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        try {
            while (c.stream == me) {
                String event = c.events.poll(PING_SECONDS, TimeUnit.SECONDS);
                if (c.stream != me) {
                    if (event != null) {
                        c.events.addFirst(event);
                    }
                    break;
                }
                out.write((event != null ? event : PING_EVENT).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            if (c.stream == me && clients.remove(id, c)) {
                LOGGER.info("Stream of client {} broken, client unregistered", id);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            ex.close();
        }
    }

    private static int reply(HttpExchange ex, int status, Map<String, Object> json) throws IOException {
        byte[] body = json == null ? new byte[0] : MAPPER.writeValueAsBytes(json);
        if (json != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json");
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }

    public static void main(String[] args) throws Exception {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            URL url = new URL(SettingsProxy.getInstance().getGlobalSettings().getProperty("remote_server"));
            port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        }
        Map<String, String> config = new LinkedHashMap<>();
        if (args.length > 2) {
            Properties props = new Properties();
            try (Reader r = Files.newBufferedReader(Paths.get(args[2]), StandardCharsets.UTF_8)) {
                props.load(r);
            }
            for (String key : props.stringPropertyNames()) {
                config.put(key, props.getProperty(key));
            }
        }
        RelayServer relay = new RelayServer(port, args.length > 1 ? args[1] : DEFAULT_VERSION, config);
        relay.start();
        LOGGER.info("Relay server listening on http://localhost:{}/ (version {}, client config {})", relay.getPort(), relay.version, config);
        Thread.currentThread().join();
    }
}
