/*
 * Sets up what the session tests share. A RelayServer is started with port 0 and its real port is
 * read back, and a temporary global settings file points at that relay. The file's path is
 * published through the rdc.settings.global system property before any Host is built. Each Host
 * builds a plug-in in this JVM and records what its listener is told. The static helpers poll for
 * windows and dialogs, walk component trees and click buttons on the event thread, and close
 * undoes the setup.
 */
package com.valsato.rdc;

import com.valsato.beds.settings.SettingsProxy;
import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin.RemoteClientListener;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.dart2.framework.settings.Settings;
import com.valsato.rdc.datatransport.ConnectionProperties;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.datatransport.Session;
import com.valsato.rdc.datatransport.SessionFactory;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.RelayServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Test harness: the relay stand-in on a free port, the settings pointed at it, and the plug-in built
 * twice in this JVM the way the host stand-in builds it (customer first, service second, so that the
 * service side's client gets the service token proxy). Also finds and answers the dialogs.
 */
public final class TwoHosts implements AutoCloseable {

	/** A built plug-in with what its listener saw. */
	public static final class Host implements RemoteClientListener {
		public final RemotePluginImpl plugin;
		public final TokenPluginProxy token;
		/**
		 * One entry per onClientIDChanged call; a null id is stored as the text "null" because
		 * LinkedBlockingQueue rejects null elements.
		 */
		public final BlockingQueue<String> ids = new LinkedBlockingQueue<>();
		/**
		 * Copy-on-write so test threads can scan it while callbacks append; entries read
		 * "connected=..." or "session=...", and close counts the session ones.
		 */
		public final List<String> events = new CopyOnWriteArrayList<>();
		/**
		 * Latest client id, volatile because a callback writes it and test threads read it, for
		 * example when connect passes customer.id.
		 */
		public volatile String id;

		/**
		 * The facade registers this listener before initialize and connectToServer run, so the
		 * listener is in place before any id or connection event can be reported.
		 */
		public Host(TokenDartPlugin localToken) {
			token = TokenPluginProxy.fromLocalToken(localToken);
			plugin = new RemotePluginImpl();
			token.setRemotePlugin(plugin);
			RemotePluginFacade.create(plugin).addListener(this);
			plugin.initialize(null);
			plugin.connectToServer();
		}

		@Override
		public void onClientIDChanged(String clientId) {
			id = clientId;
			ids.add(String.valueOf(clientId));
		}

		@Override
		public void onConnectionStateChanged(boolean connected, String server) {
			events.add("connected=" + connected);
		}

		@Override
		public void onSessionStateChanged(boolean active, String peerId) {
			events.add("session=" + active);
		}
	}

	public final RelayServer relay;
	public final File globalSettings;
	public final File logDir;
	public Host customer;
	public Host service;

	/** Starts the relay and points the global settings at it; no host yet. */
	public TwoHosts(Map<String, String> clientConfig) throws Exception {
		relay = new RelayServer(0, "5.0.0", clientConfig);
		relay.start();
		logDir = java.nio.file.Files.createTempDirectory("rdc-log").toFile();
		// The file starts empty, so the first setGlobal call seeds it from the
		// settings/global.properties resource on the classpath.
		globalSettings = File.createTempFile("global", ".properties");
		setGlobal("remote_server", "http://localhost:" + relay.getPort() + "/");
		setGlobal("remote_log_directory", logDir.getPath());
		System.setProperty("rdc.settings.global", globalSettings.getPath());
	}

	/** Relay and both hosts, each registered with its client id. */
	public static TwoHosts started(TokenDartPlugin customerToken, TokenDartPlugin serviceToken) throws Exception {
		final TwoHosts hosts = new TwoHosts(Collections.<String, String>emptyMap());
		hosts.customer = new Host(customerToken);
		hosts.service = new Host(serviceToken);
		return hosts;
	}

	/** Sets one key in the global settings file the plug-in reads. */
	public void setGlobal(String key, String value) throws Exception {
		final Properties global = new Properties();
		// A non-empty file is updated in place. An empty one starts from the bundled defaults, so
		// keys not set here keep their default values. If that resource is missing, load is given
		// null and throws.
		if (globalSettings.length() > 0) {
			try (InputStream in = new java.io.FileInputStream(globalSettings)) {
				global.load(in);
			}
		} else {
			try (InputStream in = TwoHosts.class.getClassLoader().getResourceAsStream("settings/global.properties")) {
				global.load(in);
			}
		}
		global.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(globalSettings)) {
			global.store(out, null);
		}
	}

	/**
	 * A connection built and connected as RemotePluginImpl builds it, with the given sessions and
	 * password (null: the configured one).
	 */
	public static ServerConnectionImpl connection(TokenPluginProxy token, SessionFactory sessions, String password) throws Exception {
		// A fresh RemotePluginImpl is created only to satisfy the constructor and is never
		// initialized here, so this connection does not depend on the Host plug-ins.
		final Settings internal = SettingsProxy.getInstance().getInternalSettings();
		final ServerConnectionImpl conn = new ServerConnectionImpl(new RemotePluginImpl(), token,
				internal.getProperty("application.version"), sessions);
		// A non-null password lets a test try a different one; null falls back to the decrypted
		// configured password.
		conn.connect(new ConnectionProperties(new URI(SettingsProxy.getInstance().getGlobalSettings().getProperty("remote_server")),
				10000, 20000, internal.getEncryptedProperty("com.valsato.rdc.serverconnection.username", "encryptionKey"),
				password != null ? password : internal.getEncryptedProperty("com.valsato.rdc.serverconnection.password", "encryptionKey"), null));
		return conn;
	}

	/** Sessions that only record each received message as {client type, sender id, dto}. */
	public static SessionFactory recordingSessions(BlockingQueue<Object[]> received) {
		// Each call of the factory returns a dynamic Session proxy that holds its client type; the
		// sender id and dto are onRx's first two arguments, and every other method does nothing.
		return (conn, type, destinationId) -> (Session) Proxy.newProxyInstance(Session.class.getClassLoader(),
				new Class<?>[] {Session.class}, (proxy, method, args) -> {
					if (method.getName().equals("onRx")) {
						received.add(new Object[] {type, args[0], (Dto) args[1]});
					}
					return null;
				});
	}

	/** The service side connects, the customer allows, and the service side's session window opens. */
	public MainFrame connect() throws Exception {
		// customer.id must already hold the customer's registered id; the customer's allow dialog
		// is then answered with "Allow".
		service.plugin.connectToClient(customer.id);
		answer(MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.AllowSessionDialog.title"), "Allow");
		return await(TwoHosts::sessionWindow, "session window");
	}

	/** The showing session window, or null. */
	public static MainFrame sessionWindow() {
		// Returns the first showing MainFrame in Window.getWindows order.
		for (Window window : Window.getWindows()) {
			if (window instanceof MainFrame && window.isShowing()) {
				return (MainFrame) window;
			}
		}
		return null;
	}

	/** Waits for the showing dialog with this title. */
	public static JDialog dialog(final String title) throws Exception {
		return await(() -> {
			for (Window window : Window.getWindows()) {
				// The title must match exactly and the dialog must be showing, so a hidden or
				// disposed dialog with the same title is skipped.
				if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
					return (JDialog) window;
				}
			}
			return null;
		}, "dialog " + title);
	}

	/** The message of an option pane dialog. */
	public static String message(JDialog dialog) {
		// With a null text, find returns the first JOptionPane anywhere below the dialog;
		// String.valueOf turns a message that isn't a String into its toString.
		return String.valueOf(find(dialog, JOptionPane.class, null).getMessage());
	}

	/** Waits for the dialog with this title and clicks its button with this text. */
	public static void answer(String title, String button) throws Exception {
		final JDialog dialog = dialog(title);
		// show() posts COMPONENT_SHOWN (on which JOptionPane resets its value) under the tree lock after it
		// makes the dialog showing; a click dispatched before that event would be lost.
		synchronized (dialog.getTreeLock()) {
			dialog.getTitle();
		}
		final AbstractButton target = find(dialog, AbstractButton.class, button);
		// invokeAndWait returns only after the click's listeners have run on the event thread.
		EventQueue.invokeAndWait(target::doClick);
	}

	/** The first component of this type (and text, for buttons) below the container. */
	public static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component child : parent.getComponents()) {
			// The cast to AbstractButton happens only when text is non-null, so a text may only be
			// given together with a button type.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			// The search is depth-first, so a match in an earlier child's subtree wins over a
			// later sibling.
			if (child instanceof Container) {
				final T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Polls until the supplier gives a non-null value that isn't false, for ten seconds at most. */
	public static <T> T await(Supplier<T> supplier, String what) throws InterruptedException {
		// The deadline is measured in wall-clock time and checked every 50 ms. A supplier
		// returning Boolean.FALSE keeps the loop polling, so boolean conditions work like lookups
		// that return null.
		final long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
		while (System.currentTimeMillis() < end) {
			final T value = supplier.get();
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Ends any session, closes all windows, stops the relay and drops the settings files' properties. */
	@Override
	public void close() throws Exception {
		// The service is ended first. Null hosts, left when only the constructor ran, are skipped.
		// A host that never had a session counts 0 "session=false" against 0 "session=true" and
		// passes the wait at once.
		for (Host host : new Host[] {service, customer}) {
			if (host != null) {
				host.plugin.disconnectFromClient();
				// Both sides must have ended the session before the relay stops: sends that fail while a
				// session runs would start the plug-in's internet check.
				await(() -> Collections.frequency(host.events, "session=false")
						>= Collections.frequency(host.events, "session=true"), "session end");
			}
		}
		// Windows are disposed on the event thread, and the wait makes sure they are gone before
		// the relay stops.
		EventQueue.invokeAndWait(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
		});
		relay.stop();
		// Clearing the property keeps later plug-ins from reading this test's temporary file.
		System.clearProperty("rdc.settings.global");
		System.clearProperty("rdc.settings.internal");
	}
}
