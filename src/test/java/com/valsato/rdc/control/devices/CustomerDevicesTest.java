/*
 * Builds a CustomerClient through fromNetworkConnection, feeds it DTOs through onRx as if they
 * came from the service side, and collects what it sends through RecordingConnection. Mouse and
 * key DTOs must turn into real AWT input that a shown frame's listeners and a focused text field
 * observe. Screen capture must first send the whole screen area. After a red frame shows, it must
 * send a zipped image of an area inside that frame. Every check polls with a five-second limit.
 */
package com.valsato.rdc.control.devices;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.bosch.utils.UtilsFactory;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseEventDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseWheelDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseWheelDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.ScreenChangeDto;
import com.valsato.dart2.framework.util.Version;
import com.valsato.lockserver.client.LockServiceClientFactory;
import com.valsato.rdc.RemotePluginImpl;
import com.valsato.rdc.control.KeyMapper;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.control.client.CustomerClient;
import com.valsato.rdc.control.client.LockServiceManager;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.datatransport.ConnectionProperties;
import com.valsato.rdc.datatransport.NetworkConnection;
import com.valsato.rdc.datatransport.RemoteSession;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.datatransport.Session;
import com.valsato.standin.LocalTokenStandIn;

import java.awt.Color;
import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J7, J8, J9 on the customer side: remote input and screen capture through the customer client
 * as CustomerClient.fromNetworkConnection builds it, with a connection that records what is sent.
 */
public class CustomerDevicesTest {

	/**
	 * Every DTO is received from this peer id, and it is the only destination RecordingConnection
	 * accepts.
	 */
	private static final String SERVICE_ID = "service";

	/**
	 * Filled by RecordingConnection.send; copy-on-write so it can grow while awaitScreenChange
	 * iterates over it.
	 */
	private final List<Dto> sent = new CopyOnWriteArrayList<>();
	private CustomerClient client;
	private JFrame frame;

	@Before
	public void createClient() throws Exception {
		// A RemoteSession needs a ServerConnectionImpl; it only gives the destination id here.
		final TokenPluginProxy token = TokenPluginProxy.fromLocalToken(new LocalTokenStandIn("customer", new HashMap<String, String>()));
		// RemoteSession::new is passed as the SessionFactory, which fits its (connection, type,
		// destination) shape.
		final RemoteSession session = new RemoteSession(new ServerConnectionImpl(new RemotePluginImpl(), token, "1.0.0.0.0", RemoteSession::new),
				AbstractClient.ClientType.CUSTOMER, SERVICE_ID);
		// No test here touches token locking; the manager is only needed to build the client.
		final LockServiceManager lockServiceManager = new LockServiceManager(UtilsFactory.get().timeProvider(), new LockServiceClientFactory().newClient());
		client = CustomerClient.fromNetworkConnection(new RecordingConnection(), session, lockServiceManager);
	}

	@After
	public void tearDown() throws Exception {
		// The mouse and every screen are reset after each test, pass or fail, so what one test
		// leaves in them does not reach the next.
		client.getMouse().reset();
		for (final Screen screen : client.getScreens()) {
			screen.reset();
		}
		// Only showFrame sets frame, so tests that show nothing skip disposal.
		if (frame != null) {
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	@Test
	public void remoteMouseMovesClicksAndScrolls() throws Exception {
		final List<String> seen = new CopyOnWriteArrayList<>();
		final AtomicInteger wheel = new AtomicInteger();
		final JPanel panel = new JPanel();
		final MouseAdapter recorder = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				seen.add("pressed" + e.getButton());
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				seen.add("released" + e.getButton());
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				seen.add("clicked" + e.getClickCount());
			}

			@Override
			public void mouseWheelMoved(final MouseWheelEvent e) {
				wheel.addAndGet(e.getWheelRotation());
			}
		};
		panel.addMouseListener(recorder);
		panel.addMouseWheelListener(recorder);
		showFrame(panel);

		// The frame covers screen x 40 to 340 and y 30 to 230, so (120, 80) lies inside the panel
		// of this undecorated frame.
		move(120, 80);
		await("pointer moved", () -> new Point(120, 80).equals(MouseInfo.getPointerInfo().getLocation()));
		// One MOUSE_CLICKED DTO must produce a click with count 2 at the pointer.
		mouse(MouseEvent.MOUSE_CLICKED);
		await("double click", () -> seen.contains("clicked2"));
		// Press and release are sent as separate BUTTON1 DTOs and must reach the panel as button 1
		// events.
		mouse(MouseEvent.MOUSE_PRESSED);
		await("press", () -> seen.contains("pressed1"));
		mouse(MouseEvent.MOUSE_RELEASED);
		await("release", () -> seen.contains("released1"));
		final MouseWheelDto wheelDto = new MouseWheelDtoImpl();
		// A rotation of 2 must add up to 2 in the panel's wheel listener, whether it comes as one
		// event or several.
		wheelDto.setWheelRotation(2);
		client.onRx(SERVICE_ID, wheelDto);
		await("wheel", () -> wheel.get() == 2);
	}

	@Test
	public void remoteKeysTypeIntoFocusedField() throws Exception {
		final JTextField field = focusedField();
		type(KeyEvent.VK_A);
		// a char the service side sends as one of KeyMapper's custom codes
		type(new KeyMapper().getCustKeyCode("["));
		// Each type call sends a press and then a release, so "a" followed by "[" must give "a["
		// in that order.
		await("typed", () -> "a[".equals(field.getText()));
	}

	@Test
	public void captureSendsFullImageThenChangedArea() throws Exception {
		final LocalScreen screen = (LocalScreen) client.getScreens()[0];
		final Rectangle bounds = screen.getBounds();
		screen.startCapturing();
		// Id 1 is the first screen change, and it must cover the whole screen from (0, 0).
		final ScreenChangeDto full = awaitScreenChange(1);
		assertEquals(new Rectangle(0, 0, bounds.width, bounds.height), full.getArea());

		final JPanel red = new JPanel();
		red.setBackground(Color.RED);
		showFrame(red);
		final ScreenChangeDto changed = awaitScreenChange(2);
		// The capture must report only the changed area, which has to lie within the red frame at
		// (40, 30, 300, 200); the message names both rectangles.
		assertTrue(changed.getArea() + " within " + frame.getBounds(), frame.getBounds().contains(changed.getArea()));
		// a complete zip ends with its end-of-central-directory record (22 bytes, no comment)
		final byte[] zipped = changed.getImage();
		// Reads the 4 bytes at length minus 22 as a little-endian int and compares them with the
		// record's signature.
		assertEquals(0x06054b50, ByteBuffer.wrap(zipped, zipped.length - 22, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
		final BufferedImage image = unzip(zipped);
		// Area and image are compared by size only.
		assertEquals(changed.getArea().getSize(), new Rectangle(image.getWidth(), image.getHeight()).getSize());
	}

	private void showFrame(final Component content) throws Exception {
		// Built and shown on the event thread; the frame field is assigned there and read later by
		// the test thread.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.setUndecorated(true);
			frame.add(content);
			frame.setBounds(40, 30, 300, 200);
			frame.setVisible(true);
		});
		// Returns only once content is showing, so input aimed at it is not lost.
		await("frame shown", content::isShowing);
	}

	private JTextField focusedField() throws Exception {
		final JTextField field = new JTextField();
		showFrame(field);
		// Focus is requested again on every poll, because one request can be ignored while the
		// frame is still being activated.
		await("focus", () -> {
			field.requestFocus();
			return field.isFocusOwner();
		});
		return field;
	}

	private void move(final int x, final int y) {
		final MouseEventDto dto = new MouseEventDtoImpl();
		dto.setPosition(new Point(x, y));
		client.onRx(SERVICE_ID, dto);
	}

	private void mouse(final int event) {
		final MouseEventDto dto = new MouseEventDtoImpl();
		dto.setEvent(event);
		dto.setButton(MouseEvent.BUTTON1);
		client.onRx(SERVICE_ID, dto);
	}

	private void type(final int key) {
		for (final int action : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
			final KeyEventDto dto = new KeyEventDtoImpl();
			dto.setKey(key);
			dto.setAction(action);
			client.onRx(SERVICE_ID, dto);
		}
	}

	/**
	 * A single-element array lets the lambda hand back the match; if several DTOs match, the last
	 * one in sent wins.
	 */
	private ScreenChangeDto awaitScreenChange(final int id) throws InterruptedException {
		final ScreenChangeDto[] found = new ScreenChangeDto[1];
		await("screen change " + id, () -> {
			for (final Dto dto : sent) {
				if (dto instanceof ScreenChangeDto && ((ScreenChangeDto) dto).getID() == id) {
					found[0] = (ScreenChangeDto) dto;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static BufferedImage unzip(final byte[] zipped) throws Exception {
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
			// Only the first zip entry is read; getNextEntry places the stream at that entry's
			// data for ImageIO.
			zip.getNextEntry();
			return ImageIO.read(zip);
		}
	}

	/**
	 * Unlike TwoHosts.await, this waits five seconds in 20 ms steps and fails through assertTrue
	 * instead of returning a value.
	 */
	private static void await(final String what, final BooleanSupplier condition) throws InterruptedException {
		final long end = System.currentTimeMillis() + 5000;
		// A condition that is already true returns without sleeping; the deadline is checked only
		// after a false result.
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/**
	 * Connection of the customer that records what the client sends.
	 */
	private final class RecordingConnection implements NetworkConnection {

		@Override
		public void send(final Dto dto, final String destination) {
			// Any other destination fails the assertion on whichever thread called send.
			assertEquals(SERVICE_ID, destination);
			sent.add(dto);
		}

		@Override
		public boolean pingServer() {
			// Together with isConnected and isSessionActive, this always reports a reachable
			// server, a connection and an active session.
			return true;
		}

		@Override
		public boolean isConnected() {
			return true;
		}

		@Override
		public boolean isSessionActive() {
			return true;
		}

		@Override
		public void connect(final ConnectionProperties properties) {
			// connected from the start
		}

		@Override
		public void disconnect() {
			// NOP
		}

		@Override
		public void resetConnection() {
			// NOP
		}

		@Override
		public Session createSession(final AbstractClient.ClientType type, final String destId) {
			// No session object is needed, because the tests feed DTOs straight into client.onRx.
			return null;
		}

		@Override
		public Session getRemoteSession() {
			return null;
		}

		@Override
		public void resetSession() {
			// NOP
		}

		@Override
		public String getClientId() {
			return "customer";
		}

		@Override
		public Version getServerVersion() {
			return new Version(5, 0, 0, 0, 0);
		}

		@Override
		public Version getAppVersion() {
			return new Version(1, 0, 0, 0, 0);
		}

		@Override
		public Map<String, String> getClientConfigurations() {
			return null;
		}
	}
}
