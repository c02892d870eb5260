package com.valsato.rdc.datatransport;

import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.dart2.framework.util.Version;
import com.valsato.rdc.control.client.AbstractClient;

import java.io.IOException;
import java.util.Map;

/**
 * Interface for encapsulation and compensation of receive/send over network. <p/> It is used by the server and by each client, so that both can communicate
 * with each other.
 */
public interface NetworkConnection {

    /**
     * Transfer data from server instance to RemoteClient instance.
     *
     * @param dto         Data to be transferred to customer
     * @param destination Application id of the customer system.
     */
    public void send(Dto dto, String destination) throws IOException;

    /**
     * Reachability probe that reports through its return value; unlike connect, it declares no
     * checked exception.
     */
    boolean pingServer();

    /**
     * Does the interface has a connection opened?
     *
     * @return true iff the interface has an active connection to another endpoint
     */
    public abstract boolean isConnected();

    /**
     * A separate query from isConnected, which reports only whether an endpoint link is open.
     */
    public abstract boolean isSessionActive();

    /**
     * Must be called to initialize the connection to the server
     */
    void connect(ConnectionProperties properties) throws RemoteServerConnectException;

    public void disconnect();

    public void resetConnection();

    /**
     * Throws SessionAlreadyExistException when a session already exists. destId names the remote
     * application that the session targets.
     */
    public Session createSession(AbstractClient.ClientType type, String destId) throws SessionAlreadyExistException;

    public Session getRemoteSession();

    /**
     * Implementations: Shall invoke {@link Session#reset()}
     */
    public void resetSession();

    /**
     * RemoteSession's destination-id check compares against this value case-insensitively.
     */
    public String getClientId();

    /**
     * Read once by RemoteSession at construction and used for its compatibility check.
     */
    Version getServerVersion();

    Version getAppVersion();

    /**
     * Returns a client options map that always contains key the -I option and for each client its proposed configurations.
     *
     * @return client options map that always contains key the -I option and for each client its proposed configurations
     */
    public Map<String, String> getClientConfigurations();


    /**
     * Interface which forwards a received dto
     */
    public interface DataReceiver {

        /**
         * Called if the connection was reset
         */
        public void onSessionReset();

        /**
         * RemoteSession queues the dto on an executor rather than processing it on the calling
         * thread.
         */
        public void onRx(String destinationId, Dto dto);

    }
}
