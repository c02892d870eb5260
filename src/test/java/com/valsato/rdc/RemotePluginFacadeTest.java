/*
 * Checks that RemotePluginFacade forwards nothing when the enabled switch in the internal settings
 * is "false" or absent. For each case it points rdc.settings.internal at an edited copy of the
 * bundled settings and registers a recording listener directly on the RemotePluginImpl. It then
 * calls initialize and connectToServer through the facade. No event may be recorded, every getter
 * must answer null, and isSingleton must still be true. Other tests use internalSettings to change
 * one setting.
 */
package com.valsato.rdc;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.framework.plugins.interfaces.RemoteClientDartPlugin.RemoteClientListener;
import com.valsato.standin.LocalTokenStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * J2: with com.valsato.rdc.enabled false or missing the facade passes nothing on to the plug-in.
 */
public class RemotePluginFacadeTest {

	@After
	public void tearDown() {
		System.clearProperty("rdc.settings.internal");
	}

	@Test
	public void falseOrMissingSwitchLeavesThePluginUntouched() throws Exception {
		// Built only for its side effect; the returned proxy is dropped.
		TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("local", new HashMap<String, String>()));
		for (String enabled : new String[] {"false", null}) {
			System.setProperty("rdc.settings.internal", internalSettings("com.valsato.rdc.enabled", enabled).getPath());
			final RemotePluginImpl impl = new RemotePluginImpl();
			final List<String> seen = new CopyOnWriteArrayList<>();
			// Registered on the plug-in itself: a connect passed through would report an id or null here at once.
			impl.addListener(new RemoteClientListener() {
				@Override
				public void onConnectionStateChanged(boolean connected, String server) {
					seen.add("connected=" + connected);
				}

				@Override
				public void onSessionStateChanged(boolean established, String peerId) {
					seen.add("session=" + established);
				}

				@Override
				public void onClientIDChanged(String clientId) {
					seen.add("id=" + clientId);
				}
			});
			final RemotePluginFacade facade = RemotePluginFacade.create(impl);
			facade.initialize(null);
			facade.connectToServer();
			// The message names the case, so a failure shows whether "false" or the missing key
			// let a call through.
			assertEquals("enabled=" + enabled, "[]", seen.toString());
			assertNull(facade.getName());
			assertNull(facade.getBundle());
			assertNull(facade.getUuid());
			assertNull(facade.getProperties());
			assertNull(facade.getClientType());
			assertTrue(facade.isSingleton());
		}
	}

	/** A copy of the internal settings with the key set to the value, or removed when the value is null. */
	static File internalSettings(String key, String value) throws Exception {
		final Properties internal = new Properties();
		// Reads the settings bundled on the test classpath, so each copy starts from the same
		// defaults and not from an earlier copy.
		try (InputStream in = RemotePluginFacadeTest.class.getClassLoader().getResourceAsStream("settings/internal.properties")) {
			internal.load(in);
		}
		if (value == null) {
			internal.remove(key);
		} else {
			internal.setProperty(key, value);
		}
		// A new temporary file per call, deleted when the JVM exits, so each test points the
		// property at its own copy.
		final File file = File.createTempFile("internal", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file)) {
			internal.store(out, null);
		}
		return file;
	}
}
