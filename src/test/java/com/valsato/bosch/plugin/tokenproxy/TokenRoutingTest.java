/*
 * Checks a TokenPluginProxy built from a local token when there is no session. The first test
 * wires in a RemotePluginImpl and expects the remote-dongle property to be "false", no remote
 * token plug-in, the local token for LOCAL and none for REMOTE, and getId and encrypt answered by
 * the local token. The second maps the token's "User level" property to an access level: OEM gives
 * 2, IBD 1, and Workshop or a missing entry 0.
 */
package com.valsato.bosch.plugin.tokenproxy;

import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.rdc.RemotePluginImpl;
import com.valsato.standin.LocalTokenStandIn;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * J12: without a customer session every token call goes to the local token; the access level follows
 * the token's user level. (The routing to the remote token during a session is in LendTokenTest.)
 */
public class TokenRoutingTest {

	@Test
	public void callsGoToTheLocalTokenWithoutASession() {
		final LocalTokenStandIn local = new LocalTokenStandIn("local", Collections.<String, String>emptyMap());
		final TokenPluginProxy proxy = TokenPluginProxy.fromLocalToken(local);
		// Checked before setRemotePlugin as well, so the REMOTE slot is empty from the start and
		// not only once a plug-in is set.
		assertNull(proxy.getToken(TokenPluginProxy.TokenType.REMOTE));
		final RemotePluginImpl plugin = new RemotePluginImpl();
		proxy.setRemotePlugin(plugin);

		assertEquals("false", plugin.getProperties().getProperty("USE_REMOTE_DONGLE"));
		assertNull(plugin.getRemotePlugin(TokenDartPlugin.class));
		assertSame(local, proxy.getToken(TokenPluginProxy.TokenType.LOCAL));
		assertNull(proxy.getToken(TokenPluginProxy.TokenType.REMOTE));
		assertEquals("local", proxy.getId());
		final byte[] plain = "data".getBytes(StandardCharsets.UTF_8);
		// Byte-for-byte equality with a direct call on the token shows that encrypt is passed
		// through unchanged.
		assertArrayEquals((byte[]) local.encrypt("XOR", plain, null), (byte[]) proxy.encrypt("XOR", plain, null));
	}

	@Test
	public void accessLevelFollowsTheUserLevel() {
		assertEquals(2, levelOf(Collections.singletonMap("User level", "OEM")));
		assertEquals(1, levelOf(Collections.singletonMap("User level", "IBD")));
		assertEquals(0, levelOf(Collections.singletonMap("User level", "Workshop")));
		assertEquals(0, levelOf(Collections.<String, String>emptyMap()));
	}

	private static int levelOf(Map<String, String> properties) {
		// Builds a proxy from a token that holds only the given properties and returns its access
		// level.
		return TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("token", properties)).getAccessLevel();
	}
}
