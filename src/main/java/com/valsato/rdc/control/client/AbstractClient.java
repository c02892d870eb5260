/*
 * Base of the customer and service clients. It subscribes itself to the mouse, the keyboard and
 * each screen, sends DTOs to the remote session's destination over the network connection, and
 * matches incoming DongleDto messages against pending requests. A request is added to the shared
 * pending list before its DTO is sent, and onRx removes it once it times out or handles a
 * response. onSessionReset clears the session flags, resets every device and restores ScaleUtil's
 * static state. createClient builds the concrete client for a ClientType.
 */
package com.valsato.rdc.control.client;

import com.valsato.bosch.plugin.tokenproxy.TokenPluginProxy;
import com.valsato.bosch.utils.UtilsFactory;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.bosch.remote.common.dto.v1.OperatingSystem;
import com.valsato.lockserver.client.LockServiceClientFactory;
import com.valsato.rdc.control.DisplayManager;
import com.valsato.rdc.control.ScaleUtil;
import com.valsato.rdc.control.devices.LocalScreen;
import com.valsato.rdc.control.devices.interfaces.KeyListener;
import com.valsato.rdc.control.devices.interfaces.Keyboard;
import com.valsato.rdc.control.devices.interfaces.Mouse;
import com.valsato.rdc.control.devices.interfaces.MouseListener;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.control.devices.interfaces.ScreenChangeListener;
import com.valsato.rdc.datatransport.NetworkConnection;
import com.valsato.rdc.datatransport.RemoteSession;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClient implements MouseListener, KeyListener, ScreenChangeListener, NetworkConnection.DataReceiver {

    /**
     * Pending requests in send order; send and onRx both lock this list before touching it.
     */
    protected final List<Request> requests = new LinkedList<>();
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractClient.class);

    protected Mouse mouse;
    protected Keyboard keyboard;
    protected Screen[] screens;
    protected NetworkConnection connection;
    protected AtomicBoolean useRemoteDongle = new AtomicBoolean(false);
    protected AtomicBoolean inputLocked = new AtomicBoolean(false);
    protected AtomicReference<RemoteSession> remSession = new AtomicReference<>(null);
    /**
     * Empty means getConnectionErrorInfo falls back to the localized default message.
     */
    protected String connectionErrorInfo = "";

    public AbstractClient(NetworkConnection connection, Mouse mouse, Keyboard keyboard, Screen... screens) {
        this.mouse = mouse;
        this.keyboard = keyboard;
        this.screens = screens;
        this.connection = connection;

        // Registers this client as listener on every device, so the mouse, the keyboard and each
        // screen must be non-null.
        mouse.subscribe(this);
        keyboard.subscribe(this);

        for (Screen screen : screens) {
            screen.subscribe(this);
        }
    }

    protected Rectangle[] getScreenBounds() {
        // Bounds come out in the same order as the screens array.
        List<Rectangle> result = new LinkedList<>();
        for (Screen screen : screens) {
            result.add(screen.getBounds());
        }

        return result.toArray(new Rectangle[result.size()]);
    }


    /**
     * Sends a request to the server
     */
    public void send(Request request) {

        // The request is queued before its DTO goes out, so a response arriving right after the
        // send can still find it.
        synchronized (requests) {
            requests.add(request);
        }

        // onSend stamps the send time that isTimedOut measures against, then returns the DTO to
        // transmit.
        send(request.onSend());
    }

    /**
     * Sends a DART-message over the connection to the socket if the connection is existing
     */
    public void send(Dto dto) {
        // With no session or connection nothing is sent; an IOException is logged and not
        // rethrown.
        if (remSession != null && connection != null) {
            try {
                connection.send(dto, remSession.get().getDestinationId());
            } catch (IOException e) {
                LOGGER.error("Error sending dto!",e);
            }
        }
    }

    /**
     * Called from the connection if data was received from the socket
     *
     * @param dto           to be processed
     */
    @Override
    public void onRx(String destinationId, Dto dto) {
        // Only DongleDto messages are matched against requests; anything else is logged and
        // dropped.
        if (dto instanceof DongleDto) {
            List<Request> garbage = new LinkedList<>();


            synchronized (requests) {

                // Requests are checked in send order; the first one whose handleResponse returns
                // true consumes the DTO and ends the loop, so requests after it are not checked
                // for timeout in this pass.
                for (Request request : requests) {
                    if (request.isTimedOut()) {
                        garbage.add(request);
                        LOGGER.trace("Request '{}' timed out", request);

                    } else if (request.handleResponse(dto)) {
                        garbage.add(request);
                        LOGGER.trace("Request '{}' handled response '{}'", request, dto);

                        break;
                    }
                }

                // Removal happens after the loop because removing from the list while iterating it
                // would throw ConcurrentModificationException.
                for (Request finishedRequest : garbage) {
                    LOGGER.trace("Removing request '{}'", finishedRequest);
                    requests.remove(finishedRequest);
                }
            }

        } else {
            LOGGER.warn("Received unknown dto {}", dto);
        }
    }

    /**
     * @return {@code true} if the provided dto is a valid input dto
     */
    public abstract boolean isInputDto(Dto dto);

    public Mouse getMouse() {
        return mouse;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public Screen[] getScreens() {
        return screens;
    }



    public void regularResetSession() {
        remSession = null;
        connection.resetConnection();
    }

    /**
     * Resets the complete session, releases all overtaken resources to prepare the connection for the next one
     */
    @Override
    public void onSessionReset() {
        // Devices are reset first, then the flags, the remote OS, the shown screen and ScaleUtil;
        // after that the session and the error text are cleared.
        mouse.reset();
        Arrays.stream(screens).forEach((screen) -> screen.reset());
        keyboard.reset();
        inputLocked.set(false);
        useRemoteDongle.set(false);
        OperatingSystem.setRemote(null);
        // The displayed screen returns to the first one (screen numbers are 1-based).
        LocalScreen.setCurrentDisplayed(1);
        resetScaleUtil();
        remSession = null;
        connectionErrorInfo = "";

        LOGGER.info("Client completely reset");
    }

    public boolean isUserInputLocked() {
        return inputLocked.get();
    }

    public boolean isRemoteTokenActive() {
        return useRemoteDongle.get();
    }

    public void setConnectionErrorInfo(String errorMessage) {
        connectionErrorInfo = errorMessage;
    }

    protected String getConnectionErrorInfo(){
        // Picks the default message by role: SERVICE gets the service text, and every other type
        // gets the customer text.
        final String errMessage = isOfType(ClientType.SERVICE) ?
                MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.Service.message") :
                MainFrame.BUNDLE.getString("RDC.ConnectionInterruptedDialog.Customer.message");
        // A non-blank custom message wins; an empty or whitespace-only one yields the localized
        // default.
        return  StringUtils.isNotBlank(connectionErrorInfo) ? connectionErrorInfo : errMessage;
    }

    /**
     * Client type is represented by {@link  ClientType} enumeration
     *
     * @return Clients type
     */
    public abstract ClientType getType();

    /**
     * Enumeration for possible client types
     */
    public enum ClientType {CUSTOMER, SERVICE}

    /**
     * Checks if the Client is of the provided type
     *
     * @param type specified ClientType
     * @return true if the specified type and actual client type are equal
     */
    public boolean isOfType(ClientType type) {
        return this.getType() == type;
    }

    /**
     * Creates client according to the specified type
     *
     * @param type       requested client type
     * @param session    established remote session
     * @param connection established network connection
     * @return client of the specified type
     */
    public static AbstractClient createClient(ClientType type, RemoteSession session, NetworkConnection connection) {
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        if (type == null) {
            throw new IllegalArgumentException("Type: null is not a valid ClientType");
        } else {
            try {
                switch (type) {
                    case CUSTOMER:
                        LockServiceManager lockServiceManager = new LockServiceManager(UtilsFactory.get().timeProvider(), new LockServiceClientFactory().newClient());
                        return CustomerClient.fromNetworkConnection(connection, session, lockServiceManager);
                    case SERVICE:
                        return new ServiceClient(connection, session, new DisplayManager(), TokenPluginProxy.getInstance());
                    default:
                        throw new IllegalArgumentException("Type: " + type + " is not a valid ClientType");
                }
            } catch (AWTException ex) {
                LOGGER.error("Failed to create local devices on creating customer client", ex);
                return null;
            }
        }
    }

    /**
     * ScaleUtil keeps static state, so the bounds and scale mode must be cleared between sessions.
     */
    protected void resetScaleUtil() {
        ScaleUtil.setCustomerScreenBounds(null);
        ScaleUtil.setScaleMode(ScaleUtil.IMAGE_SCALE_MODE.DEFAULT);
    }

}
