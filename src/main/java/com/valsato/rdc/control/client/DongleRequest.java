package com.valsato.rdc.control.client;

import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.Dto;

import java.util.concurrent.TimeoutException;

/**
 * Data wrapper class for dongle request and response.
 */
public class DongleRequest<T extends DongleDto, R extends DongleDto> extends AbstractSynchronousRequest {

    private R response = null;
    private final Class<R> responseType;

    /**
     * Passed to the base request as the wait timeout for every dongle request.
     */
    private static final int DEFAULT_WAIT_TIMEOUT = 20000;

    /**
     * Constructor of {@link DongleRequest}
     *
     * @param data DTO object to send
     * @param responseType Type of the response
     */
    public DongleRequest(T data, Class<R> responseType) {
        super(data, DEFAULT_WAIT_TIMEOUT);
        this.responseType = responseType;
    }

    @Override
    protected boolean isResponseHandled(Dto dto) {

        // A reply matches only if it has the expected response type and the same id as the
        // request; both are cast to DongleDtoImpl.
        if (responseType.isAssignableFrom(dto.getClass())) {
            DongleDtoImpl possibleResponse = (DongleDtoImpl) dto;
            DongleDtoImpl request = (DongleDtoImpl)getRequestDto();
            return request.getId().equals(possibleResponse.getId());
        }
        return false;
    }

    @Override
    protected void onResponse(Dto dto) {
        response = (R) dto;
    }

    /**
     * Checks if response is given for request
     *
     * @return True, if response is given. False, otherwise.
     */
    public boolean isResponseAvailable() {
        return response != null;
    }

    /**
     * Waits for the dongle token response.
     *
     * @return The dongle token response DTO
     */
    public R waitForDongleResponse() throws TimeoutException {
        // If no matching reply has arrived once waiting ends, it is treated as a timeout.
        super.waitForResponse();
        if (!isResponseAvailable()) {
            throw new TimeoutException("Timed out while waiting for response");
        }
        return response;
    }
}
