/*
 * First checks that a DongleRequest keeps a reply that arrives before anyone waits for it. Then it
 * drives the dongle button in a real session. A declined offer leaves the customer on its own
 * token. An allowed one turns the button green and sends the customer's token calls to the service
 * token. Ending the session gives the customer its own token back.
 */
package com.valsato.rdc.control.client;

import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdResponseDtoImpl;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.rdc.TwoHosts;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.Color;
import java.awt.EventQueue;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import javax.swing.JToggleButton;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * J11: the service side lends its token through the dongle button; the customer declines once, then allows.
 */
public class LendTokenTest {

	/**
	 * Title of the dialog the customer answers after the service side clicks the dongle button.
	 */
	private static final String OFFER = MainFrame.BUNDLE.getString("RDC.AllowRightsTransferDialog.title");

	private TwoHosts hosts;

	@After
	public void tearDown() throws Exception {
		// The first test starts no hosts, so hosts is still null there.
		if (hosts != null) {
			hosts.close();
		}
	}

	@Test
	public void tokenReplyThatComesBeforeTheWaitIsTakenAtOnce() throws Exception {
		final DongleIdRequestDtoImpl question = new DongleIdRequestDtoImpl();
		final DongleRequest<DongleIdRequestDto, DongleIdResponseDto> request = new DongleRequest<>(question, DongleIdResponseDto.class);
		final DongleIdResponseDtoImpl reply = new DongleIdResponseDtoImpl();
		// The reply carries the request's own id, which handleResponse must accept.
		reply.setId(question.getId());
		assertTrue(request.handleResponse(reply));
		final long start = System.currentTimeMillis();
		// The five-second bound shows that waitForDongleResponse returned the stored reply instead
		// of waiting for a new one.
		assertSame(reply, request.waitForDongleResponse());
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void customerTokenCallsRunOnTheServiceTokenOnceAllowed() throws Exception {
		// In one JVM the customer's connect response reads TokenPluginProxy.getInstance(), the service's proxy
		// (built last), so the IBD level that enables the dongle button is given to the service token.
		final LocalTokenStandIn serviceToken = new LocalTokenStandIn("service", Collections.singletonMap("User level", "IBD"));
		hosts = TwoHosts.started(new LocalTokenStandIn("customer", new HashMap<String, String>()), serviceToken);
		final JToggleButton button = hosts.connect().getToolbar().getBtnDongle();
		assertTrue(button.isEnabled());

		// Declined: the service side is told the lock failed and the button is reset.
		EventQueue.invokeAndWait(button::doClick);
		// Each answer waits up to ten seconds for its dialog, so the customer's decline and then
		// the service side's lock failure notice are handled in that order.
		TwoHosts.answer(OFFER, MainFrame.BUNDLE.getString("RDC.Dialogs.btnDecline"));
		TwoHosts.answer(MainFrame.BUNDLE.getString("RDC.InputLockedFailed.title"), UIManager.getString("OptionPane.okButtonText"));
		assertFalse(button.isSelected());
		assertFalse(Color.YELLOW.equals(button.getBackground()));
		assertEquals("customer", hosts.customer.token.getId());

		// Allowed: the lock service locks, the button turns green and the customer's token calls go to the service.
		EventQueue.invokeAndWait(button::doClick);
		TwoHosts.answer(OFFER, MainFrame.BUNDLE.getString("RDC.Dialogs.btnAllow"));
		TwoHosts.await(() -> Color.GREEN.equals(button.getBackground()), "green dongle button");
		// After the allow, the customer's plug-in holds a remote TokenDartPlugin and the service's
		// holds none, so only the customer side borrows.
		assertNotNull(hosts.customer.plugin.getRemotePlugin(TokenDartPlugin.class));
		assertNull(hosts.service.plugin.getRemotePlugin(TokenDartPlugin.class));
		assertEquals("service", hosts.customer.token.getId());
		final byte[] plain = "remote token".getBytes(StandardCharsets.UTF_8);
		// The same plaintext encrypted through the customer proxy and directly with the service
		// token must give identical bytes, and decrypting through the proxy must give the
		// plaintext back.
		final byte[] encrypted = (byte[]) hosts.customer.token.encrypt("XOR", plain, null);
		assertArrayEquals((byte[]) serviceToken.encrypt("XOR", plain, null), encrypted);
		assertArrayEquals(plain, (byte[]) hosts.customer.token.decrypt("XOR", encrypted, null));

		// The session ends while the token is lent: the customer's session resets and its own token is used again.
		hosts.service.plugin.disconnectFromClient();
		TwoHosts.await(() -> hosts.customer.events.contains("session=false"), "customer session reset");
		assertEquals("customer", hosts.customer.token.getId());
	}
}
