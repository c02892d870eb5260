/*
 * Holds one remote-control session with a destination client over a ServerConnectionImpl. It sends
 * connect and disconnect requests and checks application-version compatibility. Once a connect
 * request is sent, it polls every second whether the destination id is still valid. Inbound DTOs
 * reach the client on background executors: input DTOs on a single thread, all others on a cached
 * pool. reset stops the polling, shuts the executors down and then notifies the client and the
 * connection, in that order.
 */
package com.valsato.rdc.datatransport;

import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.ConnectRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DisconnectDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DisconnectDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.framework.util.Version;
import com.valsato.dart2.framework.util.benchmark.Stopwatch;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.frame.MainFrame;

import java.io.IOException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Container for remote session
 */
public class RemoteSession implements Session {
    private static final Logger LOGGER = LoggerFactory.getLogger(RemoteSession.class);

    /**
     * From server version 5.0.0.0.0 on, compatibility is decided by the server; below it only the
     * local checks apply.
     */
    private static final Version MY19_MIN_APPLICATION_VERSION = new Version(5, 0, 0, 0, 0);
    /**
     * The one customer version accepted on older servers even when it differs from this
     * application's own version.
     */
    private static final Version MY17_APPLICATION_VERSION = new Version(3, 10, 8, 0, 18);

    private static final int CHECK_DESTINATION_ID_AVAILABLE_PERIOD = 1000;

    private final ServerConnectionImpl connection;
    private final AbstractClient client;
    private final String destinationId;
    private final Version serverVersion;
    private final Version myAppVersion;
    private Timer checkDestIdTimer;
    private TimerTask checkDestIdTimerTask;
    /**
     * Runs all non-input DTOs; several may be processed in parallel.
     */
    private final ExecutorService inboundEventExecutor;
    /**
     * Runs input DTOs one at a time, so they reach the client in arrival order.
     */
    private final ExecutorService inputInboundEventExecutor;


    public RemoteSession(NetworkConnection conn, AbstractClient.ClientType type, String destId) {
        this(
                conn,
                type,
                destId,
                Executors.newCachedThreadPool(new BasicThreadFactory.Builder().namingPattern("InboundEventExecutor-%d").build()),
                Executors.newSingleThreadExecutor(new BasicThreadFactory.Builder().namingPattern("InputInboundEventExecutor-%d").build())
        );
    }

    /**
     * The cast requires a ServerConnectionImpl and throws ClassCastException for any other
     * NetworkConnection; the server and app versions are read once here and used for every later
     * check.
     */
    protected RemoteSession(NetworkConnection conn, AbstractClient.ClientType clientType, String destinationId, ExecutorService inboundEventExecutor, ExecutorService inputInboundEventExecutor) {
        LOGGER.info("Creating remote session: clientType: {}, desinationId:{}", clientType, destinationId);
        this.connection = (ServerConnectionImpl) conn;
        this.destinationId = destinationId;
        this.serverVersion = connection.getServerVersion();
        this.myAppVersion = connection.getAppVersion();
        this.client = AbstractClient.createClient(clientType, this, conn);
        this.inboundEventExecutor = inboundEventExecutor;
        this.inputInboundEventExecutor = inputInboundEventExecutor;
    }

    @Override
    public void stopCheckDestinationIdTimer() {
        if (checkDestIdTimer != null) {
            // Cancelling the task and the Timer and clearing the field lets
            // startCheckDestinationIdTimer build a fresh Timer, since a cancelled Timer accepts no
            // new tasks.
            checkDestIdTimerTask.cancel();
            checkDestIdTimer.cancel();
            checkDestIdTimer = null;
        }
    }

    private void startCheckDestinationIdTimer() {
        // A timer that is already running is kept, so repeated connect requests do not add a
        // second check.
        if (checkDestIdTimer == null) {
            checkDestIdTimer = new Timer("CheckDestinationIdTimer");
            checkDestIdTimerTask = new CheckClientIdAvailableTimerTask(this.connection, destinationId);
            checkDestIdTimer.schedule(checkDestIdTimerTask, CHECK_DESTINATION_ID_AVAILABLE_PERIOD, CHECK_DESTINATION_ID_AVAILABLE_PERIOD);
        }
    }

    @Override
    public void sendConnectRequest() throws IOException {
        LOGGER.info("Send connect request to: {}...", destinationId);
        // The connection's own check timer is stopped before sending; if send throws IOException,
        // the destination check is never started.
        connection.stopConnectionCheckTimer();
        ConnectRequestDto connectRequestDto = new ConnectRequestDtoImpl();
        connectRequestDto.setPersistenceInfo(connection.getUpdatedAuditLogInfo());
        connection.send(connectRequestDto, destinationId);
        startCheckDestinationIdTimer();
    }

    @Override
    public boolean isClientCompatible() {
        Version appVersionCustomer = connection.getAppVersionFromClient(destinationId);
        if (isDestClientCompatible(destinationId, appVersionCustomer)) {
            return true;
        }
        // The message names both application versions and the server version, and appends the
        // update hint from getCompatibilityDoUpdateMessage.
        DialogFactory.getInstance().showMessageDialog(
                String.format(MainFrame.BUNDLE.getString("RDC.incompatible.appversion.text"), myAppVersion, appVersionCustomer, serverVersion) + "\n\n" +
                        getCompatibilityDoUpdateMessage(myAppVersion, appVersionCustomer),
                MainFrame.BUNDLE.getString("com.valsato.rdc.datatransport.invalid.appversion.title"),
                JOptionPane.ERROR_MESSAGE
        );
        return false;
    }

    @Override
    public void sendDisconnect(String description) throws IOException {
        DisconnectDto dto = new DisconnectDtoImpl();
        Map<String, String> properties = connection.getUpdatedAuditLogInfo();
        // The description is sent inside the audit-log map obtained from the connection, under the
        // key "description".
        properties.put("description", description);
        dto.setPersistenceInfo(properties);
        connection.send(dto, destinationId);
    }

    private boolean isDestClientCompatible(String clientId, Version appVersionCustomer) {
        LOGGER.info("Checking if application-version of destination client {} is compatible...", clientId);
        // If server is lower than MY19 min version, then only client compatibility of MY17 is checked here.
        if (serverVersion.compareTo(MY19_MIN_APPLICATION_VERSION) < 0) {
            return isCompatibleBySameVersion(appVersionCustomer)
                    || isMY17AppVersion(appVersionCustomer);
        }

        return connection.isCompatibleByServerCheck(clientId);
    }

    private boolean isCompatibleBySameVersion(Version customerAppVersion) {
        if (myAppVersion.compareTo(customerAppVersion) == 0) {
            LOGGER.info("Application-version of destination client {} is the same", destinationId);
            return true;
        } else {
            LOGGER.error("Application-versions not equal: my app-version: {}, other app-version: {}", myAppVersion, customerAppVersion);
            return false;
        }
    }

    private boolean isMY17AppVersion(Version customerAppVersion) {
        if (customerAppVersion.compareTo(MY17_APPLICATION_VERSION) == 0) {
            LOGGER.info("Application-version {} of destination client {} is of MY17", customerAppVersion, destinationId);
            return true;
        } else {
            LOGGER.error("Application-version {} of destination client {} is not of MY17", customerAppVersion, destinationId);
            return false;
        }
    }

    private String getCompatibilityDoUpdateMessage(Version myAppVersion, Version custAppVersion) {
        if ((myAppVersion != null) && (custAppVersion != null)) {
            // If this application is newer than the customer's, the customer is asked to update;
            // an equal or older own version asks for a service-side update.
            return myAppVersion.compareTo(custAppVersion) > 0 ?
                    MainFrame.BUNDLE.getString("RDC.incompatible.appversion.customerUpdate")
                    : MainFrame.BUNDLE.getString("RDC.incompatible.appversion.serviceUpdate");
        } else {
            LOGGER.error("Application version is null, myVersion: '{}', customerVersion: '{}'", myAppVersion, custAppVersion);
            // Missing versions yield an empty hint instead of an exception, so the dialog is still
            // shown.
            return "";
        }
    }

    public String getDestinationId() {
        return destinationId;
    }

    @Override
    public AbstractClient getClient() {
        return client;
    }

    @Override
    public void onRx(String destinationId, final Dto dto) {
        LOGGER.debug("Received {}", dto.getClass().getSimpleName());
        // The choice uses the client's own test for input DTOs; onRx returns before the client has
        // processed the DTO.
        ExecutorService executor = client.isInputDto(dto) ? inputInboundEventExecutor : inboundEventExecutor;
        executor.execute(() -> {
            Stopwatch sw = new Stopwatch();
            sw.start();
            try {
                // This is the destinationId parameter, which shadows the field, so the id of the
                // received message reaches the client.
                client.onRx(destinationId, dto);
            } finally {
                // Stopping and logging in finally records the timing even when the client throws.
                sw.stop();
                LOGGER.debug("Processing incoming '{}' took {} ms", dto.getClass().getSimpleName(), sw.getMillisecondsElapsed());
            }
        });
    }

    @Override
    public void reset() {
        // The check timer stops first, then each executor gets up to a second to finish queued
        // DTOs, and only then are the client and the connection told of the reset. Afterwards, the
        // shut-down executors reject any further onRx submissions.
        stopCheckDestinationIdTimer();
        terminateEventExecutor();
        client.onSessionReset();
        connection.fireSessionReset();
    }

    private void terminateEventExecutor() {
        terminateExecutor(inputInboundEventExecutor, "InputInbountEventExecutor");
        terminateExecutor(inboundEventExecutor, "InbountEventExecutor");
    }

    private void terminateExecutor(ExecutorService executor, String executorName) {
        if (executor != null && !executor.isTerminated()) {
            try {
                // shutdown refuses new tasks, awaitTermination waits at most one second, and
                // shutdownNow then interrupts whatever is still running.
                executor.shutdown();
                executor.awaitTermination(1, TimeUnit.SECONDS);
                executor.shutdownNow();
            } catch (InterruptedException e) {
                // When interrupted, shutdownNow is skipped and the thread's interrupt flag is
                // restored for the caller.
                LOGGER.info("{} interrupted while terminating", executorName, e);
                Thread.currentThread().interrupt();
            }
            LOGGER.info("{} terminated", executorName);
        }
    }

}
