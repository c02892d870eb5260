/*
 * Contract for one session with a destination client: compatibility check, connect and disconnect
 * requests, inbound DTO delivery, reset, and stopping the destination-id check.
 */
package com.valsato.rdc.datatransport;

import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;
import com.valsato.rdc.control.client.AbstractClient;

import java.io.IOException;

public interface Session {

    boolean isClientCompatible();

    void sendConnectRequest() throws IOException;

    void sendDisconnect(String description) throws IOException;

    AbstractClient getClient();

    void reset();

    void onRx(String destinationId, Dto dto);

    void stopCheckDestinationIdTimer();
}
