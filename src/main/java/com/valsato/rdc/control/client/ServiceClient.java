/*
 * Runs the service side of a remote control session. Dtos from the network connection are
 * dispatched in onRx to handlers that draw screen images, move the cursor, answer dongle requests
 * with the local token and apply shared settings, and local mouse, wheel and key input is sent
 * back as Dtos. A session starts only when an accepted ConnectResponseDto arrives:
 * prepareRemoteSession first builds the screens and scaling, then startRemoteSession opens the
 * frame and the inactivity detector. The screens array, the inputLocked and useRemoteDongle flags
 * and RemoteScreen's static initialized state are shared between the receive path and the GUI.
 */
package com.valsato.rdc.control.client;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DisconnectDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleAvailableRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleAvailableResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleAvailableResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDecryptRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDecryptResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDecryptResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleEncryptRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleEncryptResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleEncryptResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleInitDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DonglePropertiesRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DonglePropertiesResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DonglePropertiesResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseEventDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseWheelDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseWheelDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.OperatingSystem;
import com.valsato.dart2.bosch.remote.common.dto.v1.ScreenChangeDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.SettingsDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.SettingsDtoImpl;
import com.valsato.dart2.framework.plugins.exceptions.TokenInitializationException;
import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.rdc.control.DisplayManager;
import com.valsato.rdc.control.ScaleUtil;
import com.valsato.rdc.control.devices.RemoteKeyboard;
import com.valsato.rdc.control.devices.RemoteMouse;
import com.valsato.rdc.control.devices.RemoteScreen;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.datatransport.NetworkConnection;
import com.valsato.rdc.datatransport.RemoteSession;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.FrameCreator;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 *
 * Client class which is needed on service PC
 * 
 */
public class ServiceClient extends AbstractClient {

	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceClient.class);

	/**
	 * Answers every DongleDto request from the other side; byte results are hex-encoded before
	 * they are sent back.
	 */
	private final TokenPluginProxy localToken; // Local Dongle plugin

	// GUI reference
	private final FrameCreator frameCreator = new FrameCreator();
	/**
	 * Set at most once, by createGUI through compareAndSet; handleSettings and onSessionReset read
	 * it, and handleSettings needs it to be set already.
	 */
	private final AtomicReference<MainFrame> frame = new AtomicReference<MainFrame>();

	/**
	 * Gets this client in the constructor so it can call back into it.
	 */
	private final DisplayManager displayManager;

	//Used to logout if client doesn't have any input at the session
	private SessionInactivityDetector inactivityListener;

	// Log file for detection of applications opened at capture time
	private RemoteSessionLog remSessionLog;


	/**
	 * @param connection the {@link NetworkConnection}.
	 * @param remSession the {@link RemoteSession} instance related to this client.
	 * @param displayManager not <code>null</code>
	 * @param tokenPluginProxy {@link TokenPluginProxy} instance for the used {@link Dongle} on this
	 * service
	 * @throws AWTException
	 */
	public ServiceClient(NetworkConnection connection, RemoteSession remSession,
			DisplayManager displayManager, TokenPluginProxy tokenPluginProxy) throws AWTException {

		// The mouse is built over the same displayManager kept below, so cursor placement and
		// screen display share one manager.
		super(connection, new RemoteMouse(displayManager), new RemoteKeyboard());

		LOGGER.info("Creating service client ...");

		this.localToken = tokenPluginProxy;
		// remSession is an inherited reference holder; handleConnectResponse, startRemoteSession
		// and onClose read it through get().
		this.remSession.set(remSession);
		this.displayManager = displayManager;
		// Registers this client before any Dto is processed, so the manager can already reach it.
		this.displayManager.setServiceClient(this);
	}


	/**
	 * @see com.valsato.rdc.control.client.AbstractClient#getType()
	 */
	@Override
	public ClientType getType() {
		return AbstractClient.ClientType.SERVICE;
	}


	/**
	 * @return the {@link DisplayManager} of this client.
	 */
	public DisplayManager getDisplayManager() {

		return this.displayManager;
	}


	/**
	 * 
	 * @see com.valsato.rdc.control.client.AbstractClient#onRx(java.lang.String,
	 * com.valsato.dart2.bosch.remote.common.dto.v1.Dto)
	 */
	@Override
	public void onRx(String destinationId, Dto dto) {

		// Dtos are tested in a fixed order; the DongleDto branch covers the init and all request
		// subtypes sorted out in handleDongleDto, and anything not matched here goes to the base
		// class.
		if (dto instanceof ConnectResponseDto) {
			handleConnectResponse(dto, destinationId);
		} else if (dto instanceof MouseEventDto) {
			handleMouseEvent(dto);
		} else if (dto instanceof ScreenChangeDto) {
			handleScreenChange(dto);
		} else if (dto instanceof DongleDto) {
			handleDongleDto((DongleDto) dto);
		} else if (dto instanceof SettingsDto) {
			handleSettings(dto);
		} else if (dto instanceof DisconnectDto) {
			handleDisconnect();
		} else {
			//Hand over all other Dtos to AbstractClient
			super.onRx(destinationId, dto);
		}
	}


	/**
	 * @see com.valsato.rdc.control.client.AbstractClient#isInputDto(com.valsato.dart2.bosch.remote.common.dto.v1.Dto)
	 */
	@Override
	public boolean isInputDto(Dto dto) {
		// Returning false for every Dto means no Dto is classed as input on this side.
		return false;
	}


	/**
	 * Handle a {@link ConnectResponseDto} from server.
	 * 
	 * Accepted -> prepare and start the remote session
	 * Refused -> show a rejection dialog and reset the session
	 * 
	 * @param dto the received {@link ConnectResponseDto}.
	 */
	private void handleConnectResponse(Dto dto, String destinationId) {

		// A response has arrived, so the timer waiting on the destination id is no longer needed,
		// whether the answer is yes or no.
		remSession.get().stopCheckDestinationIdTimer();

		ConnectResponseDto connectResponse = (ConnectResponseDto) dto;
		LOGGER.info("Connect Response received: {}", connectResponse);

		if (connectResponse.getResponse()) {
			// Must run before startRemoteSession, because the frame built there relies on the
			// screen array, the scale bounds and RemoteScreen's initialized flag set here.
			prepareRemoteSession(connectResponse.getOperatingSystem(), connectResponse.getModifiers(),
					connectResponse.getScreens());
			startRemoteSession(connectResponse.isIbdDongle(), destinationId);
		} else {
			DialogFactory.getInstance().showMessageDialog(MainFrame.BUNDLE.getString("RDC.SessionRejectedDialog.message"),
					MainFrame.BUNDLE.getString("RDC.SessionRejectedDialog.title"),
					JOptionPane.WARNING_MESSAGE);
			// A rejected request shows the dialog and then resets, so no screens or frame are ever
			// built.
			regularResetSession();
		}
	}


	/**
	 * Handles a {@link MouseEventDto} from server. Moves the mouse cursor to the received position
	 * relative to the bounds of the currently displayed screen.
	 */
	private void handleMouseEvent(Dto dto) {
		MouseEventDto mouseEvent = (MouseEventDto) dto;
		// Events that arrive before prepareRemoteSession has finished are dropped instead of
		// indexing a screen array that is not yet filled.
		if (RemoteScreen.isInitialized()) {
			// Screen numbers are 1-based and the array is 0-based: with screen 2 displayed,
			// screens[1] supplies the bounds.
			Rectangle bounds = screens[RemoteScreen.getCurrentDisplayed() - 1].getBounds();
			this.mouse.setPosition(mouseEvent.getPosition(), bounds);
		}
	}


	/**
	 * Handles {@link ScreenChangeDto}s and draws the received image into the related
	 * {@link RemoteScreen} {@link BufferedImage}.
	 * 
	 * @param dto the received {@link ScreenChangeDto}.
	 */
	private void handleScreenChange(Dto dto) {

		//Get created image from the ScreenChangeDto
		ScreenChangeDto screenChange = (ScreenChangeDto) dto;

		// If the payload is not a readable zip, unzipImage returns the bytes unchanged, so ImageIO
		// still gets a chance to read them.
		byte[] imageUnzipped = unzipImage(screenChange.getImage());

		try (ByteArrayInputStream bais = new ByteArrayInputStream(imageUnzipped)) {
			// ImageIO.read returns null when no registered reader recognises the bytes.
			BufferedImage image = ImageIO.read(bais);

			//Get the screen this event belongs to
			RemoteScreen screen = (RemoteScreen) screens[screenChange.getScreenID() - 1];
			// Checks if the screen is fully initialized for a possible changed screen layout
			if (RemoteScreen.isInitialized()) {
				// The Dto id and the changed area go along with the image so the screen can place
				// the partial update at the right spot.
				screen.setDisplayImage(screenChange.getID(), image, screenChange.getArea());
			}
		} catch (IOException e) {
			// A failed conversion is only logged; the screen keeps its previous image.
			LOGGER.error("Error converting image", e);
		}
	}


	/**
	 * Handles input locked / service client dongle state, displays a message if service client
	 * dongle can't be enabled.
	 * 
	 * @param dto the settings to process
	 */
	private void handleSettings(Dto dto) {
		// The flags are written on the receiving thread, while the button update is posted to the
		// Swing event thread, where Swing components must be changed.
		final SettingsDto responseDto = (SettingsDtoImpl) dto;
		final JToggleButton btnDongle = frame.get().getToolbar().getBtnDongle();
		LOGGER.trace("Received settings: {}", responseDto);
		// These atomics are what transmitCurrentSettings sends later, so the state reported by the
		// other side becomes the stored state.
		inputLocked.set(responseDto.isInputLocked());
		useRemoteDongle.set(responseDto.isServiceclientDongleActive());
		EventQueue.invokeLater(new Runnable() {
			/**
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				// GREEN marks a dongle that the other side confirms as active.
				if (responseDto.isServiceclientDongleActive()) {
					btnDongle.setBackground(Color.GREEN);
				} else {
					//Already checking for YELLOW -> service user has enabled the 
					//DONGLE_SRV button, so dongle couldn't be activated
					if (btnDongle.getBackground().equals(Color.YELLOW)) {
						//Open dialog and inform the service user that the dongle could not be activated
						//and why
						LOGGER.debug("Open InputLockedFailed message dialog");
						// A YELLOW background means activation was requested from this side but
						// the reply reports the dongle inactive, so the user is told it failed.
						DialogFactory.getInstance().showMessageDialog(frame.get(),
								MainFrame.BUNDLE.getString("RDC.InputLockedFailed.message"),
								MainFrame.BUNDLE.getString("RDC.InputLockedFailed.title"),
								JOptionPane.ERROR_MESSAGE);
					}
					// Colour and selection are reset after the check, so the failure dialog
					// appears once per request: a later inactive reply no longer finds YELLOW.
					btnDongle.setBackground(null);
					btnDongle.setSelected(false);
				}

			}
		});
	}


	/**
	 * Handles a received {@link DongleDto} from server. Uses the local Dongle and replies with the
	 * corresponding {@link DongleDto}.
	 * 
	 * @param dto the received {@link DongleDto}, not <code>null</code>.
	 */
	private void handleDongleDto(DongleDto dto) {

		//Dongle is to be initialized
		if (dto instanceof DongleInitDto) {
			// An init failure is only logged, and no reply is sent for DongleInitDto in any case.
			try {
				localToken.initialize();
			} catch (TokenInitializationException ex) {
				LOGGER.error("Token initialization failure!", ex);
			}
		} else if (dto instanceof DongleAvailableRequestDto) { //Check if dongle is available
			DongleAvailableResponseDto response = new DongleAvailableResponseDtoImpl();
			// Copying the request id lets the other side match this reply to its pending request;
			// every request type below does the same.
			response.setId(dto.getId()); //Associate with the request
			response.setAvailable(localToken.isDongleAvailable());
			send(response);

		} else if (dto instanceof DonglePropertiesRequestDto) { //Get the dongle's properties
			DonglePropertiesResponseDto response = new DonglePropertiesResponseDtoImpl();
			response.setId(dto.getId());
			response.setProperties(localToken.getTokenProperties());
			send(response);

		} else if (dto instanceof DongleIdRequestDto) { //Get the dongle's ID that has been read out
			DongleIdResponseDto response = new DongleIdResponseDtoImpl();
			response.setId(dto.getId());
			response.setDongleId(localToken.getId());
			send(response);

		} else if (dto instanceof DongleEncryptRequestDto) { //Use the dongle to encrypt an Object
			DongleEncryptRequestDto request = (DongleEncryptRequestDto) dto;

			// Data travels as hex strings: the request data is turned from hex into bytes, passed
			// to the local token, and the byte result is cast and turned back into a hex string.
			String resultString = ByteArrayConverterUtil.byteArrayToHexString(
					(byte[])localToken.encrypt(request.getAlgorithm(), ByteArrayConverterUtil.hexStringToByteArray(request.getData()), request.getProperties())
					);
			DongleEncryptResponseDto response = new DongleEncryptResponseDtoImpl();
			response.setId(request.getId()); // Associate Dto with the previous DongleEncryptRequestDto

			response.setResult(resultString); // Result hex-String
			send(response);
		} else if (dto instanceof DongleDecryptRequestDto) {
			DongleDecryptRequestDto request = (DongleDecryptRequestDto) dto;

			// Mirrors the encrypt branch: hex in, bytes to the token, hex result out under the
			// request's id.
			byte[] data = ByteArrayConverterUtil.hexStringToByteArray(request.getData());
			String resultString = ByteArrayConverterUtil
					.byteArrayToHexString((byte[])localToken.decrypt(request.getAlgorithm(), data, request.getProperties()));
			DongleDecryptResponseDto response = new DongleDecryptResponseDtoImpl();
			response.setId(request.getId()); // Associate Dto with the previous DongleDecryptRequestDto

			response.setResult(resultString); // Result hex-String
			send(response);
		}
	}


	/**
	 * handles a received {@link DisconnectDto} from customer client. Closes the current session.
	 */
	private void handleDisconnect() {
		DialogFactory.getInstance().showMessageDialog(MainFrame.BUNDLE
				.getString("RDC.Disconnected.dialog.service.message"),
				MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.service.title"),
				JOptionPane.INFORMATION_MESSAGE);
		// A disconnect from the other side resets the session without sending anything back.
		regularResetSession();
	}


	/**
	 * Sets the OperatingSystem: Inits ScaleUtil and the Screens based on the given Screen coordinates.
	 * 
	 * @param os the remote {@link OperatingSystem}
	 * @param modifiers the remote lock states of the modifier keys
	 * @param rectangles the remote screen coordinates
	 */
	private void prepareRemoteSession(OperatingSystem os, Map<Integer, Boolean> modifiers, Rectangle[] rectangles) {
		LOGGER.info("Preparing remote session...");
		// The remote OS is set first, then screens, scaling and lock keys; the initialized flag
		// comes last so the mouse and screen-change handlers ignore Dtos until every earlier step
		// is done.
		OperatingSystem.setRemote(os);
		createRemoteScreens(rectangles);
		// The scale mode comes from the connection's client configuration.
		initScaleUtil(rectangles, connection.getClientConfigurations());
		checkModifiers(modifiers);
		RemoteScreen.setInitialized(true);
		LOGGER.info("Remote session prepared");
	}


	/**
	 * Inits the {@link ScaleUtil} with the given bounds and scale mode from the clientConfigurations.
	 * 
	 * @param rectangles the bounds to set for the scaleUtil
	 * @param clientConfigs the configuration of the session to read the scale mode if configured
	 */
	private void initScaleUtil(Rectangle[] rectangles, Map<String, String> clientConfigs) {
		ScaleUtil.setCustomerScreenBounds(rectangles);
		//check if we need to set the scaleMode as well
		if (clientConfigs != null && clientConfigs.containsKey("scaleMode")) {
			// The configured text must match an IMAGE_SCALE_MODE constant name exactly; enum
			// valueOf rejects any other text with an IllegalArgumentException. Without the key the
			// current scale mode stays.
			ScaleUtil.setScaleMode(
					ScaleUtil.IMAGE_SCALE_MODE.valueOf(clientConfigs.get("scaleMode")));
		}
	}


	/**
	 * Prepares/displays the GUI and starts the remote session as the running one.
	 * 
	 * @param usingCustomerDongle to check if the remote device uses a remote dongle
	 * @param destinationId id of the remote session
	 */
	private void startRemoteSession(boolean usingCustomerDongle, final String destinationId) {
		LOGGER.info("Start remote control client {}...", remSession.get().getDestinationId());
		// Only a ServerConnectionImpl is told that the session is established; other connection
		// types skip this step.
		if (connection instanceof ServerConnectionImpl) {
			((ServerConnectionImpl) connection).fireSessionEstablished(destinationId);
		}

		//Instantiate the GUI
		createGUI(usingCustomerDongle);

		// The detector needs the frame, so it is created after createGUI; onSessionReset stops it.
		inactivityListener = new SessionInactivityDetector(this, frame.get());
		inactivityListener.start();
		// A new log per session; onClose writes to it only when it exists, so closing before any
		// session started writes nothing.
		remSessionLog = new RemoteSessionLog();
		LOGGER.info("Remote session established");
	}


	/**
	 * Creates the GUI for the remote session and displays it on screen.
	 * 
	 * @param isCustomerIbdDongle with IBD dongle available on customer side
	 */
	private void createGUI(boolean isCustomerIbdDongle) {

		LOGGER.debug("Creating Remote session GUI...");

		// Installs the new frame only if none is held yet; when one is already set, that existing
		// frame is shown again.
		frame.compareAndSet(null, frameCreator.createMainFrame(this, isCustomerIbdDongle));

		frame.get().setVisible(true);

		LOGGER.debug("GUI created");
	}


	/**
	 * Creates the array of {@link RemoteScreen}s, which correspond to the given Screen
	 * coordinates.
	 * 
	 * @param rectangles not <code>null</code>.
	 */
	private void createRemoteScreens(Rectangle[] rectangles) {

		// Replaces the inherited screens array: three rectangles give screens with ids 1, 2 and 3,
		// matching the 1-based numbers that handleMouseEvent and handleScreenChange subtract one
		// from.
		screens = new Screen[rectangles.length];

		for (int i = 0; i < screens.length; i++) {
			screens[i] = new RemoteScreen(this.displayManager, (i + 1), rectangles[i]);
			screens[i].subscribe(this);
		}
	}


	/**
	 * Unzip the screen image
	 * 
	 * @param image byte array to unzip
	 * @return the unzipped bytes, or the given bytes if unzipping fails
	 */
	private byte[] unzipImage(byte[] image) {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(image);
				ZipInputStream zis = new ZipInputStream(new BufferedInputStream(bis))) {
			// Only the first zip entry is read and later entries are ignored; with no entry at
			// all, reading returns nothing and an empty array comes back.
			zis.getNextEntry();

			return IOUtils.toByteArray(zis);
		} catch (IOException e) {
			LOGGER.error("Error unzipping image", e);
		}
		// Reached only after an IOException, and hands back the original bytes.
		return image;
	}


	/**
	 * Called on mouse drag or move event. Creates a new MouseEventDto with the redirected mouse
	 * position.
	 */
	@Override
	public void onCursorPositionChanged(Point newPosition) {

		MouseEventDto dto = new MouseEventDtoImpl();
		dto.setPosition(newPosition);
		// Event and button are both 0 here, so only the position carries information.
		dto.setEvent(0);
		dto.setButton(0);

		send(dto);
	}


	/**
	 * Called when the type of the cursor changes. Note: No implementation needed. Customer sets
	 * cursor on service side. Service doesn't need to update cursor.
	 */
	@Override
	public void onCursorTypeChanged(int type) {}


	/**
	 * Creates a {@link MouseEventDto} based on the parameters. Will be called from the
	 * MouseAdapter in the ScreenPanel.
	 * 
	 * @see com.valsato.rdc.control.client.AbstractClient#onMouseEvent(int, int)
	 */
	@Override
	public void onMouseEvent(int event, int button) {

		// No position is set; positions travel separately through onCursorPositionChanged.
		MouseEventDto dto = new MouseEventDtoImpl();
		dto.setEvent(event);
		dto.setButton(button);

		send(dto);
	}


	/**
	 * Creates a {@link MouseWheelDto} based on the info of the parameter and sends the Dto.
	 * 
	 * @see com.valsato.rdc.control.client.AbstractClient#onMouseWheel(int)
	 */
	@Override
	public void onMouseWheel(int rotation) {

		MouseWheelDto dto = new MouseWheelDtoImpl();
		dto.setWheelRotation(rotation);

		send(dto);
	}


	/**
	 * Creates a {@link KeyEventDto} based on the info of the parameter and sends the Dto.
	 * 
	 * @see com.valsato.rdc.control.client.AbstractClient#onKeyEvent(int, int, int)
	 */
	@Override
	public void onKeyEvent(int modifier, int key, int action) {

		KeyEventDto dto = new KeyEventDtoImpl();
		dto.setModifier(modifier);
		dto.setKey(key);
		dto.setAction(action);

		send(dto);
	}


	/**
	 * This method should create a {@link ScreenChangeDto} based on the parameters to send to server.
	 * Note: Not implemented for {@link ServiceClient}.
	 * 
	 * @see com.valsato.rdc.control.client.AbstractClient#onScreenAreaChanged(int, int,
	 * java.awt.Rectangle, java.awt.image.BufferedImage, int)
	 */
	@Override
	public void onScreenAreaChanged(int id, int screenID, Rectangle area, BufferedImage image, int imageCompression) {
		// Screen images only flow toward this side, so this call always throws.
		throw new UnsupportedOperationException("Not supported for service client implementation");
	}


	/**
	 * Send locked settings and the selection state of remote dongle to customer and service client.
	 * 
	 * @param isLocked locked value to send
	 * @param useRemoteDongle the selection state of the remote dongle
	 */
	public void transmitSettings(boolean isLocked, boolean useRemoteDongle) {
		// Sends the given values without storing them in the atomics; the stored flags change only
		// when a SettingsDto comes back through handleSettings.
		LOGGER.trace("Send settings: locked = {}, remote dongle used = {}", isLocked, useRemoteDongle);
		SettingsDto settings = new SettingsDtoImpl();
		settings.setInputLocked(isLocked);
		settings.setServiceclientDongleActive(useRemoteDongle);
		// Each settings message also carries the screen number currently displayed.
		settings.setDisplayedScreen(RemoteScreen.getCurrentDisplayed());

		//Bundle the information in a SettingsDto
		send(settings);
	}


	/**
	 * Send stored client settings like input locked state and the selection state of remote dongle to
	 * customer and service client.
	 */
	public void transmitCurrentSettings() {
		LOGGER.trace("Send settings: locked = {}, remote dongle used = {}, displayedScreen = {}",
				inputLocked.get(), useRemoteDongle.get(), RemoteScreen.getCurrentDisplayed());
		SettingsDto settings = new SettingsDtoImpl();
		settings.setInputLocked(inputLocked.get());
		settings.setServiceclientDongleActive(useRemoteDongle.get());
		settings.setDisplayedScreen(RemoteScreen.getCurrentDisplayed());

		//Bundle the information in a SettingsDto
		send(settings);
	}


	/**
	 * Informs the user about the interrupted connection if a session frame is open, stops the
	 * inactivity detection and resets the client.
	 * 
	 * @see com.valsato.rdc.control.client.AbstractClient#onSessionReset()
	 */
	@Override
	public synchronized void onSessionReset() {
		// Inform user about session reset reason
		if (remSession != null && frame.get() != null) {
			// The dialog is shown only once a frame exists, that is after createGUI has run.
			DialogFactory.getInstance().showMessageDialog(frame.get(), getConnectionErrorInfo(),
					MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.title"),
					JOptionPane.ERROR_MESSAGE);
		}

		// Null until a session has been started.
		if (inactivityListener != null) {
			inactivityListener.stop();
		}

		LOGGER.info("Reset {} client...", getType());
		// The base reset runs last, after the dialog and after the detector is stopped.
		super.onSessionReset();
	}


	/**
	 * Close current remote session as optionally initiated by user
	 */
	public void onClose(String description) {
		LOGGER.info("Closing remote session...");

		//write log
		if (remSessionLog != null) {
			// The log is written before the disconnect attempt, so it is kept even if sending
			// fails.
			remSessionLog.log(description);
		}

		try {
			// When no session is active, nothing is sent and no reset happens here.
			if (connection.isSessionActive()) {
				//reset settings: inputLocked, dongle and displayedScreen to default values
				transmitSettings(false, false);
				remSession.get().sendDisconnect(description);
				regularResetSession();
			}
		} catch (IOException e) {
			// An IOException from sendDisconnect skips regularResetSession.
			LOGGER.error("Error sending DisconnectDto", e);
		}
		LOGGER.info("Session Closed");
	}


	/**
	 * Checks the capslock, numlock and scrollock states of both devices and if they don't match
	 * updates the states on the customer side
	 * 
	 * @param modifiers the remote lock states of the modifier keys
	 */
	private void checkModifiers(Map<Integer, Boolean> modifiers) {
		// A null map skips every lock check.
		if (modifiers != null) {
			// Local lock states are compared with the remote map, and each mismatch is corrected
			// by sending a press and then a release of that lock key, which toggles it on the
			// other side; for example, local Caps Lock on and remote off sends VK_CAPS_LOCK
			// pressed, then released.
			boolean isCapsLocked = keyboard.isModifierLocked(KeyEvent.VK_CAPS_LOCK);
			boolean isNumLocked = keyboard.isModifierLocked(KeyEvent.VK_NUM_LOCK);
			boolean isScrollLocked = keyboard.isModifierLocked(KeyEvent.VK_SCROLL_LOCK);
			// No modifier is set on this Dto, so only key and action are sent for each lock key.
			KeyEventDto dto = new KeyEventDtoImpl();

			if (isCapsLocked != modifiers.get(KeyEvent.VK_CAPS_LOCK).booleanValue()) {
				dto.setKey(KeyEvent.VK_CAPS_LOCK);
				dto.setAction(KeyEvent.KEY_PRESSED);
				send(dto);
				dto.setAction(KeyEvent.KEY_RELEASED);
				send(dto);
			}

			if (isNumLocked != modifiers.get(KeyEvent.VK_NUM_LOCK).booleanValue()) {
				dto.setKey(KeyEvent.VK_NUM_LOCK);
				dto.setAction(KeyEvent.KEY_PRESSED);
				send(dto);
				dto.setAction(KeyEvent.KEY_RELEASED);
				send(dto);
			}

			if (isScrollLocked != modifiers.get(KeyEvent.VK_SCROLL_LOCK).booleanValue()) {
				dto.setKey(KeyEvent.VK_SCROLL_LOCK);
				dto.setAction(KeyEvent.KEY_PRESSED);
				send(dto);
				dto.setAction(KeyEvent.KEY_RELEASED);
				send(dto);
			}
		}
	}

}
