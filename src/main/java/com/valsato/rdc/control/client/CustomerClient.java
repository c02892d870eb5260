/*
 * Runs the controlled side of a remote session. Incoming DTOs reach onRx, which drives the local
 * mouse, keyboard and screen, asks the local user to allow a connection or a rights transfer, and
 * hands lock and dongle decisions to LockServiceManager. The move to the remote dongle is done
 * either at once or, through the doUseRemoteDongle flag, when onLockStateChanged later reports
 * that input is locked. Each settings answer goes back as a SettingsDto. Changed screen areas are
 * compressed to PNG or JPEG, zipped and sent. onSessionReset undoes the dongle choice, the lock
 * and the listener registration before the base reset runs.
 */
package com.valsato.rdc.control.client;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.bosch.utils.TimeProvider;
import com.valsato.bosch.utils.UtilsFactory;
import com.valsato.dart2.bosch.remote.common.dto.ClientPropertiesFactory;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConfigUpdateDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConfigUpdateDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectResponseDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DisconnectDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.bosch.remote.common.dto.v1.KeyEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseEventDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseEventDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.MouseWheelDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.OperatingSystem;
import com.valsato.dart2.bosch.remote.common.dto.v1.ScreenChangeDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ScreenChangeDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.SettingsDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.SettingsDtoImpl;
import com.valsato.dart2.bosch.service.internationalization.I18NUtil;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.rdc.FlashStateListener;
import com.valsato.rdc.TokenPluginRemoteImpl;
import com.valsato.rdc.control.devices.LocalKeyboard;
import com.valsato.rdc.control.devices.LocalMouse;
import com.valsato.rdc.control.devices.LocalRobot;
import com.valsato.rdc.control.devices.LocalScreen;
import com.valsato.rdc.control.devices.interfaces.Keyboard;
import com.valsato.rdc.control.devices.interfaces.LockStateListener;
import com.valsato.rdc.control.devices.interfaces.Mouse;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.datatransport.NetworkConnection;
import com.valsato.rdc.datatransport.RemoteSession;
import com.valsato.rdc.datatransport.ServerConnectionImpl;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.AWTException;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation for customer client
 */
public class CustomerClient extends AbstractClient implements LockStateListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(CustomerClient.class);

    /**
     * Set once in the constructor, which also registers this client as its lock-state listener.
     * onSessionReset stops its monitor, unsubscribes this client and stops its remote service.
     */
    private final LockServiceManager lockServiceManager;

    /**
     * Built with this client as its owner. useRemoteDongle discards its cached values on every
     * switch between the local and remote dongle.
     */
    private final TokenPluginRemoteImpl remoteDongle;
    // Flag indicating whether the remote dongle should be used, even when there is not locked state yet
    private final AtomicBoolean doUseRemoteDongle = new AtomicBoolean(false);
    // list of UI components that are subscribed to flash state changes
    private final List<FlashStateListener> flashStateSubscribers = Collections.synchronizedList(new LinkedList<FlashStateListener>());

    /**
     * Creates a new customer instance with a specific network connection
     * @param connection Network connection instance
     * @param session Remote session information
     * @param lockServiceMan The service manager for lock access control
     * @param mouse Mouse
     * @param keyboard Keyboard
     * @param screen Screen
     */
    public CustomerClient(
        NetworkConnection connection,
        RemoteSession session,
        LockServiceManager lockServiceMan,
        Mouse mouse,
        Keyboard keyboard,
        Screen screen) {

        // The base constructor must run first, because subscribeFlashStateListeners at the end
        // reads the mouse, keyboard and screens fields.
        super(connection, mouse, keyboard, screen);
        LOGGER.info("Creating customer client ...");

        remSession.set(session);
        remoteDongle = new TokenPluginRemoteImpl(this);
        lockServiceManager = lockServiceMan;
        // Links lock changes to onLockStateChanged until onSessionReset unsubscribes this client.
        lockServiceManager.subscribeLockStateListener(this);

        subscribeFlashStateListeners();
    }

    /**
     * Factory to create customer instance
     * @param connection Network connection
     * @param remSession Remote session
     * @param lockServiceManager Service manager for lock access control
     * @return The new customer instance
     * @throws AWTException Thrown, when robot could not be created
     */
    public static CustomerClient fromNetworkConnection(NetworkConnection connection,
                                                       RemoteSession remSession,
                                                       LockServiceManager lockServiceManager)
                                                       throws AWTException {

        TimeProvider timeProvider = UtilsFactory.get().timeProvider();

        // creating a single local robot instance for sharing between mouse and keyboard implementations
        Robot robot = UtilsFactory.get().robot();
        // Mouse and keyboard share one LocalRobot, which also holds the lock manager. The screen
        // gets the raw Robot instead.
        LocalRobot localRobot = new LocalRobot(robot, lockServiceManager);

        // The returned client always has LocalMouse and one LocalScreen, which startRemoteSession
        // relies on when it casts these devices.
        return new CustomerClient(
                connection,
                remSession,
                lockServiceManager,
                new LocalMouse(localRobot),
                new LocalKeyboard(localRobot),
                createScreen(robot, timeProvider, connection.getClientConfigurations()));
    }

    @Override
    public ClientType getType() {
        return ClientType.CUSTOMER;
    }

    /**
     * Only devices that implement FlashStateListener are added; other devices are skipped without
     * error.
     */
    private void subscribeFlashStateListeners() {
        if (mouse instanceof FlashStateListener) {
            subscribeFlashStateListener((FlashStateListener) mouse);
        }
        if (keyboard instanceof FlashStateListener) {
            subscribeFlashStateListener((FlashStateListener) keyboard);
        }
        for (Screen screen: screens) {
            if (screen instanceof FlashStateListener) {
                subscribeFlashStateListener((FlashStateListener) screen);
            }
        }
    }

    private static Screen createScreen(Robot robot, TimeProvider timeProvider, Map<String, String> clientConfig) {
        GraphicsEnvironment graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();

        // Always one screen, ID 1, on the default screen device, so the capture thread is named
        // "ScreenCapture-Thread1".
        int screenID = 1;
        // A single-thread scheduler means all capture work of this screen runs on one named
        // thread.
        ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder().namingPattern("ScreenCapture-Thread" + screenID).build());
        return new LocalScreen(screenID, graphicsEnv.getDefaultScreenDevice(), robot, timeProvider, service, clientConfig);
    }

    /**
     * The first matching instanceof wins. Any DTO type not listed here, such as those answered by
     * other request types, falls through to AbstractClient.onRx.
     */
    @Override
    public void onRx(String destinationId, Dto dto) {
        if (dto instanceof ConnectRequestDto) {
            handleConnectRequest(destinationId);

        } else if (dto instanceof MouseEventDto) {
            handleMouseEvent(dto);

        } else if (dto instanceof MouseWheelDto) {
            handleMouseWheel(dto);

        } else if (dto instanceof SettingsDto) {
            handleSettings(dto);

        } else if (dto instanceof KeyEventDto) {
            handleKeyEvent(dto);

        } else if (dto instanceof DisconnectDto) {
            handleDisconnect();

        } else {
            super.onRx(destinationId, dto);
        }
    }

    /**
     * Only mouse moves or clicks, wheel turns and keys count as input. Connect, settings and
     * disconnect DTOs do not.
     */
    @Override
    public boolean isInputDto(Dto dto) {

        return (dto instanceof MouseEventDto
                || dto instanceof MouseWheelDto
                || dto instanceof KeyEventDto);
    }

    /**
     * Answers a connect request from the given destination. It asks the local user, sends the
     * answer, stops the connection check, and then either starts capturing or resets the session.
     */
    private void handleConnectRequest(String destinationId) {
        LOGGER.debug("ConnectRequestDto received");

        String message = String.format(MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.AllowSessionDialog.message.wantRemoteControl"),
                destinationId);
        final String[] objButtons = {
                MainFrame.BUNDLE.getString("RDC.Dialogs.btnAllow"),
                MainFrame.BUNDLE.getString("RDC.Dialogs.btnDecline")};

        // Decline (objButtons[1]) is the preselected button.
        int result = DialogFactory.getInstance().showOptionDialog(
                        message,
                        MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.AllowSessionDialog.title"),
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        objButtons,
                        objButtons[1]);

        // The comparison relies on the dialog returning the index of the chosen button. Allow is
        // index 0, which equals JOptionPane.YES_OPTION. Decline (1), or any other returned value
        // such as a closed dialog, counts as a refusal.
        boolean allowed = (result == JOptionPane.YES_OPTION);
        LOGGER.info("Customer response for connect request: {}", allowed);
        // The answer, with modifier and screen information, is sent before capturing starts or the
        // session is reset.
        responseConnectRequest(allowed);

        // The connection check timer is stopped whether the request was allowed or declined.
        if (connection instanceof ServerConnectionImpl) {
            LOGGER.debug("Stopped ConnectionCheckTimer");
            ((ServerConnectionImpl) connection).stopConnectionCheckTimer();
        }

        if (allowed) {
            startRemoteSession();
        } else {
            regularResetSession();
        }
    }

    private void handleMouseEvent(Dto dto) {
        MouseEventDto mouseEvent = (MouseEventDto) dto;
        // event 0 carries only a cursor position update
        if (mouseEvent.getEvent() != 0) {
            mouse.executeEvent(mouseEvent.getEvent(), mouseEvent.getButton());
        } else {
            // A position-only event moves the cursor; the second argument is passed as null here.
            mouse.setPosition(mouseEvent.getPosition(), null);
        }
    }

    private void handleMouseWheel(Dto dto) {
        MouseWheelDto mouseWheel = (MouseWheelDto) dto;
        mouse.executeWheel(mouseWheel.getWheelRotation());
    }

    /**
     * Applies the service client's settings. The displayed screen is updated first. The dongle
     * transfer is then offered to the user only if the service client asks for it. For example, if
     * the dongle is requested and input is locked but the user declines, allowed is false: the
     * local dongle stays in use, input is unlocked, and the failure branch at the end sends the
     * current state back.
     */
    private void handleSettings(Dto dto) {
        SettingsDto settings = (SettingsDto) dto;
        // LocalScreen.setCurrentDisplayed is static, so the choice applies to LocalScreen as a
        // whole rather than to a single screen object.
        LocalScreen.setCurrentDisplayed(settings.getDisplayedScreen());
        LOGGER.info("Current displayed screen changed to screen{}", settings.getDisplayedScreen());

        boolean allowed = false;
        if (settings.isServiceclientDongleActive()) {
            final String[] objButtons = {
                MainFrame.BUNDLE.getString("RDC.Dialogs.btnAllow"),
                MainFrame.BUNDLE.getString("RDC.Dialogs.btnDecline")};

            int result = DialogFactory.getInstance().showOptionDialog(
                            MainFrame.BUNDLE.getString("RDC.AllowRightsTransferDialog.message"),
                            MainFrame.BUNDLE.getString("RDC.AllowRightsTransferDialog.title"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.QUESTION_MESSAGE,
                            null,
                            objButtons,
                            objButtons[1]);
            allowed = (result == JOptionPane.YES_OPTION);
            LOGGER.info("Customer response for rights transfer request: {}", allowed);
        }

        // The rights move only if all three hold: the dongle is requested, the service client asks
        // for locked input, and the local user allowed it.
        boolean transferRights = settings.isServiceclientDongleActive() && settings.isInputLocked() && allowed;
        // Called before the lock attempt. If input is already locked, the switch happens at once;
        // otherwise it waits in doUseRemoteDongle until onLockStateChanged reports a lock.
        setRemoteDongleUsed(transferRights);
        boolean started = false;
        boolean success = false;
        if (transferRights) {
            // The lock is attempted only when checkWinServiceState returns true, and the monitor
            // starts only when setLockState succeeds.
            started = lockServiceManager.checkWinServiceState();
            if (started) {
                success = lockServiceManager.setLockState(true, true);
                if (success) {
                    lockServiceManager.startLockStateMonitor();
                }
            }
        } else {
            // Any settings message that does not transfer rights unlocks input and stops the
            // monitor.
            lockServiceManager.setLockState(false, true);
            lockServiceManager.stopLockStateMonitor();
        }

        // Runs only when the dongle was requested and the user declined, or the service check or
        // the lock failed. It clears a pending switch so a later lock cannot enable the remote
        // dongle, and reports the actual state. If nothing failed, no response is sent here.
        if (settings.isServiceclientDongleActive() && (!allowed || !started || !success)) {
            doUseRemoteDongle.set(false);
            sendSettingsResponse(isUserInputLocked(), isRemoteTokenActive());
        }
    }

    private void handleKeyEvent(Dto dto) {
        KeyEventDto keyEvent = (KeyEventDto) dto;
        keyboard.executeEvent(keyEvent.getKey(), keyEvent.getAction(), keyEvent.getModifier());
    }

    /**
     * Informs the local user before the session is reset.
     */
    private void handleDisconnect() {
        DialogFactory.getInstance().showMessageDialog(
            MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.customer.message"),
            MainFrame.BUNDLE.getString("RDC.Disconnected.dialog.customer.title"),
            JOptionPane.INFORMATION_MESSAGE);
        regularResetSession();
    }

    /**
     * Implementation of mouse position changed interface
     */
    @Override
    public void onCursorPositionChanged(Point newPosition) {
        // Only the position is set, matching the position-only case that handleMouseEvent handles
        // on the receiving side.
        MouseEventDto dto = new MouseEventDtoImpl();
        dto.setPosition(newPosition);
        send(dto);
    }

    /**
     * Implementation of mouse type changed interface
     */
    @Override
    public void onCursorTypeChanged(int type) {
        // Only the cursor type is set on this DTO.
        MouseEventDto dto = new MouseEventDtoImpl();
        dto.setCursorType(type);
        send(dto);
    }

    /**
     * Implementation of mouse event interface not supported by customer client class.
     */
    @Override
    public void onMouseEvent(int event, int button) {
        // The customer side only replays input it receives and never produces it, so these
        // callbacks throw.
        throwUnsupportedOperationException();
    }

    /**
     * Implementation of mouse wheel event interface not supported by customer client class.
     */
    @Override
    public void onMouseWheel(int rotation) {
        throwUnsupportedOperationException();
    }

    /**
     * Implementation of key event interface not supported by customer client class.
     */
    @Override
    public void onKeyEvent(int modifier, int key, int action) {
        throwUnsupportedOperationException();
    }

    /**
     * Implementation of screen change interface
     */
    @Override
    public void onScreenAreaChanged(int id, int screenID, Rectangle area, BufferedImage image, int imageCompression) {
        // imageCompression works as a percentage. 100 or more selects lossless PNG (img.png).
        // Lower values select JPEG (img.jpg) with quality imageCompression / 100, so 75 gives
        // 0.75f. The encoded bytes are then zipped under that file name. On an IOException the
        // error is logged and nothing is sent for this area.
        ScreenChangeDto dto = new ScreenChangeDtoImpl();
        dto.setID(id);
        dto.setScreenID(screenID);
        dto.setArea(area);
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            String fileName = "img";
            if (imageCompression >= 100) {
                compressImagePng(baos, image);
                fileName += ".png";
            } else {
                compressImageJpeg(baos, image, imageCompression / 100f);
                fileName += ".jpg";
            }
            byte[] compressedImage = baos.toByteArray();
            byte[] imageZipped = zipImage(compressedImage, fileName);
            dto.setImage(imageZipped);
            send(dto);
        } catch (IOException e) {
            LOGGER.error("Error converting image", e);
        }
    }

    /**
     * Quality is clamped to 0..1 first. From onScreenAreaChanged only the lower bound can apply:
     * -20 becomes -0.2f and then 0f. The first registered JPEG writer is used; next() throws
     * NoSuchElementException if ImageIO has none.
     */
    private void compressImageJpeg(ByteArrayOutputStream baos, BufferedImage bi, float quality) throws IOException {

        if (quality > 1f) {
            quality = 1f;
        } else if (quality < 0f) {
            quality = 0f;
        }

        // JPG (lossy) compression
        ImageWriter iw = ImageIO.getImageWritersByFormatName("jpg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
            iw.setOutput(ios);
            // The locale only affects the localized descriptions of the parameters, not the
            // encoded bytes.
            ImageWriteParam iwp = new JPEGImageWriteParam(I18NUtil.getLocale());
            // Explicit mode is required before setCompressionQuality, which otherwise throws
            // IllegalStateException.
            iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            iwp.setCompressionQuality(quality);
            iw.write(null, new IIOImage(bi, null, null), iwp);
        } finally {
            // The writer is disposed even if writing fails. The image stream itself is closed
            // earlier by try-with-resources.
            iw.dispose();
        }
    }

    private void compressImagePng(ByteArrayOutputStream baos, BufferedImage bi) throws IOException {

        // PNG (lossless) compression
        ImageWriter iw = ImageIO.getImageWritersByFormatName("png").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(baos)) {
            iw.setOutput(ios);
            // A null write param makes the PNG writer use its defaults.
            iw.write(null, new IIOImage(bi, null, null), null);
        } finally {
            iw.dispose();
        }
    }

    /**
     * Zips an given image
     * @param jpgImage image
     * @param fileName The name of the uncompressed file
     * @return The zipped image, or the given image if zipping failed
     */
    private byte[] zipImage(byte[] jpgImage, String fileName) {
        // A blank entry name is replaced so the zip entry always has one.
        if (StringUtils.isBlank(fileName)) {
            fileName = "img.jpg";
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            LOGGER.trace("Size before zipping image: {}byte", jpgImage.length);
            try (ZipOutputStream zos = new ZipOutputStream(bos)) {
                ZipEntry entry = new ZipEntry(fileName);
                zos.putNextEntry(entry);
                zos.write(jpgImage);
                zos.closeEntry();
                // Writes the central directory, so the bytes taken below are a complete zip.
                zos.finish();

                // The bytes are taken after finish but before the ZipOutputStream closes, which is
                // why finish must come first.
                byte[] imageZipped = bos.toByteArray();

                LOGGER.trace("Size after zipping image: {}byte", imageZipped.length);

                return imageZipped;
            }
        } catch (IOException e) {
            LOGGER.error("Error zipping image", e);
            return jpgImage;
        }
    }

    /**
     * Synchronized like useRemoteDongle, so a reset and a dongle switch do not interleave. The
     * dongle, lock, monitor and listener cleanup all finish before super.onSessionReset runs.
     */
    @Override
    public synchronized void onSessionReset() {
        if (remSession != null) {
            DialogFactory.getInstance().showMessageDialog(
                    getConnectionErrorInfo(),
                    MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.title"),
                    JOptionPane.ERROR_MESSAGE);
        }

        LOGGER.info("Reset {} client...", getType());

        // Make sure, that reseting the remote dongle usage status results in some predefined
        // behavior, that is:
        //   - The token only tries to interact with the local dongle
        //   - Operations performed by a not currently connected service client are discarded
        if (useRemoteDongle.get()) {
            LOGGER.trace("Setting remote dongle used to false on session reset");
            useRemoteDongle(false);
        }

        if (inputLocked.get()) {
            LOGGER.trace("Unlock user input on session reset");
            // The unlock runs only while input is flagged as locked. Unlike the other unlock calls
            // in this class, it passes false as the second argument.
            lockServiceManager.setLockState(false, false);
        }

        LOGGER.trace("Stopping GetLockTimerTask on session reset");
        lockServiceManager.stopLockStateMonitor();
        // From here on this client is no longer a registered lock-state listener of this manager.
        lockServiceManager.unsubscribeLockStateListener(this);
        lockServiceManager.stopRemoteService();

        super.onSessionReset();
    }

    /**
     * Completes a pending dongle switch, but only when input becomes locked. For example, with
     * doUseRemoteDongle true and lockState true, the remote dongle is enabled, the pending flag is
     * cleared, inputLocked becomes true, and (true, isRemoteTokenActive()) is sent. An unlock
     * always falls back to the local dongle and stops the monitor. Every call sends a settings
     * response.
     */
    @Override
    public void onLockStateChanged(boolean lockState) {
        LOGGER.debug("handle changed lockstate: {} ...", lockState);
        if (doUseRemoteDongle.get() && lockState) {
            LOGGER.info("Using remote dongle");
            useRemoteDongle(true);
            doUseRemoteDongle.set(false);
        }
        // Updated after the possible switch to the remote dongle, and before the unlock handling
        // and the response that use it.
        inputLocked.set(lockState);
        if (!lockState) {
            LOGGER.info("Using local dongle");
            useRemoteDongle(false);
            lockServiceManager.stopLockStateMonitor();
        }
        sendSettingsResponse(lockState, isRemoteTokenActive());
    }

    /**
     * Gets the remote dongle token plugin implementation
     * @return Dongle service
     */
    public TokenDartPlugin getRemoteDongle() {
        return remoteDongle;
    }

    /**
     * Decides whether the local or remote dongle will be used
     * @param used True: use remote dongle. False: use local dongle
     */
    private void setRemoteDongleUsed(boolean used) {
        // With true, it switches at once only if input is already locked, and then sends (true,
        // true) itself. Otherwise it only marks the switch as pending. With false, it clears any
        // pending switch and forces the local dongle right away.
        if (used) {
            if (inputLocked.get()) {
                // Perform immediate switch to the remote dongle if
                // local mouse and keyboard are locked
                LOGGER.info("Using remote dongle");
                useRemoteDongle(true);
                sendSettingsResponse(true, true);

            } else {
                // Use remote dongle after locking mouse and keyboard
                doUseRemoteDongle.set(true);
            }
        } else {
            // Always use local dongle as long as
            // local mouse and keyboard are not locked at first
            LOGGER.info("Using local dongle");
            doUseRemoteDongle.set(false);
            useRemoteDongle(false);
        }
    }

    /**
     * Reports the lock state and whether the service client's dongle is active.
     */
    private void sendSettingsResponse(boolean locked, boolean remoteUsed) {
        LOGGER.trace("Sending settings response (lockstate: {}, remoteDongle: {})to service client...", locked, remoteUsed);
        SettingsDto responseDto = new SettingsDtoImpl();
        responseDto.setInputLocked(locked);
        responseDto.setServiceclientDongleActive(remoteUsed);

        // Send failures are only logged; the service client is not told again. After the session
        // was reset (the unlock in onSessionReset comes here), the response is dropped.
        send(responseDto);
    }

    /**
     * Sent for both allowed and declined requests. It carries the Caps, Num and Scroll Lock states
     * keyed by their KeyEvent codes, plus the OS, screen bounds and persistence info.
     */
    private void responseConnectRequest(boolean response) {
        ConnectResponseDto connectResponse = new ConnectResponseDtoImpl();
        boolean isCapsLocked = keyboard.isModifierLocked(KeyEvent.VK_CAPS_LOCK);
        boolean isNumLocked = keyboard.isModifierLocked(KeyEvent.VK_NUM_LOCK);
        boolean isScrollLocked = keyboard.isModifierLocked(KeyEvent.VK_SCROLL_LOCK);
        Map<Integer, Boolean> modifiers = new HashMap<>();
        modifiers.put(KeyEvent.VK_CAPS_LOCK, isCapsLocked);
        modifiers.put(KeyEvent.VK_NUM_LOCK, isNumLocked);
        modifiers.put(KeyEvent.VK_SCROLL_LOCK, isScrollLocked);
        OperatingSystem os = OperatingSystem.getLocal();
        connectResponse.setPersistenceInfo(ClientPropertiesFactory.getClientProperties(
            connection.getClientId(),
            TokenPluginProxy.getInstance().getId(),
            TokenPluginProxy.getInstance().getTokenProperties().get("User level"),
            connection.getAppVersion().toString()));
        connectResponse.setOperatingSystem(os);
        connectResponse.setScreens(getScreenBounds());
        connectResponse.setResponse(response);
        connectResponse.setModifiers(modifiers);
        // equalsIgnoreCase is null-safe, so a missing "User level" property gives false, and a
        // value like "ibd" gives true.
        connectResponse.setIbdDongle(StringUtils.equalsIgnoreCase("IBD", TokenPluginProxy
                .getInstance().getTokenProperties().get("User level")));

        send(connectResponse);
    }

    /**
     * Casts mouse to LocalMouse and every screen to LocalScreen. A client built through the public
     * constructor with other implementations would fail here with ClassCastException.
     */
    private void startRemoteSession() {
        if (connection instanceof ServerConnectionImpl) {
            ((ServerConnectionImpl) connection).fireSessionEstablished(connection.getClientId());
        }
        ((LocalMouse) mouse).startCapturing();
        for (Screen screen: screens) {
            ((LocalScreen) screen).startCapturing();
        }
    }

    /**
     * Handles a dongle request timeout
     */
    public void onDongleRequestTimeout() {
        // Acts only while the remote token is active. It tells the user, switches back to the
        // local dongle at once, and tries to unlock input.
        if (isRemoteTokenActive()) {
            // Timeout occurred for service client
            DialogFactory.getInstance().showMessageDialog(
                    MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.dongleTimeout.message"),
                    MainFrame.BUNDLE.getString("com.valsato.rdc.control.client.dongleTimeout.title"),
                    JOptionPane.ERROR_MESSAGE
                );

                // Deactivate the remote dongle. Release customer mouse and keyboard.
                setRemoteDongleUsed(false);
                // If the unlock reports failure, the pending switch is cleared and the current
                // state is sent directly.
                if (!lockServiceManager.setLockState(false, true)) {
                    doUseRemoteDongle.set(false);
                    sendSettingsResponse(isUserInputLocked(), isRemoteTokenActive());
                }
        }
    }

    /**
     * Propagate flash state to all registered listeners
     */
    public void fireFlashStateChanged(boolean newState) {
        // Listeners are called in subscription order, and the trace is logged after each call.
        for (FlashStateListener listener: flashStateSubscribers) {
            listener.onFlashStateChanged(newState);
            LOGGER.trace("Updating flash state '{}' in {}", newState, listener.getClass().getName());
        }
    }

    /**
     * Removes all flash state listeners from internal list
     */
    public void unsubscribeAllFlashStateListener() {
        flashStateSubscribers.clear();
    }

    /**
     * Subscribes a new flash state listener
     * @param listener The listener to be registered
     */
    public void subscribeFlashStateListener(FlashStateListener listener) {
        // Duplicates are not checked, so adding a listener twice makes it receive each flash state
        // change twice.
        flashStateSubscribers.add(listener);
    }

    /**
     * Set {@link #useRemoteDongle} to given value and notify {@link #remoteDongle}
     *
     * @param use value used to set {@link #useRemoteDongle}
     */
    private synchronized void useRemoteDongle(boolean use) {
        // Cached values are discarded on every call, even when the flag already had the requested
        // value.
        useRemoteDongle.set(use);
        remoteDongle.discardCachedValues();
    }

    /**
     * Logs a configuration update by the connected service client.
     *
     * @param data The configuration data. Consists of string key value pairs
     *             of configuration parameters and their changed values.
     */
    public void logConfigUpdate(Map<String, String> data) {
        // Sent straight through the connection to the current session's destination rather than
        // through send. A failure is only logged.
        ConfigUpdateDto dto = new ConfigUpdateDtoImpl();
        dto.setPersistenceInfo(data);
        try {
            connection.send(dto, remSession.get().getDestinationId());
        } catch (IOException e) {
            LOGGER.error("Failed to log eBike configuration change into database", e);
        }
    }

    private void throwUnsupportedOperationException() {
        // Shared by the three input callbacks that the customer side does not support.
        throw new UnsupportedOperationException("Not supported for customer client implementation");
    }
}
