/*
 * Forwards token operations (initialize, availability, properties, id, encrypt, decrypt) to a
 * remote dongle server through an AbstractClient. Each query builds a request DTO, wraps it in a
 * DongleRequest together with the expected response class, sends it, then blocks in
 * waitForDongleResponse. On TimeoutException it logs, lets the client react when it is a
 * CustomerClient, and returns a fallback value instead of throwing. Every method that sends a
 * request is synchronized on the instance, so calls that reach the server are serialized. The
 * dongle id is cached after the first non-blank answer until discardCachedValues clears it, and
 * byte payloads travel as hex strings in both directions.
 */
package com.valsato.rdc;

import com.valsato.dart2.bosch.remote.common.dto.v1.DongleAvailableRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleAvailableRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleAvailableResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDecryptRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDecryptRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleDecryptResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleEncryptRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleEncryptRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleEncryptResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleIdResponseDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DongleInitDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DonglePropertiesRequestDto;
import com.valsato.dart2.bosch.remote.common.dto.v1.DonglePropertiesRequestDtoImpl;
import com.valsato.dart2.bosch.remote.common.dto.v1.DonglePropertiesResponseDto;
import com.valsato.dart2.framework.plugins.interfaces.Microservice;
import com.valsato.dart2.framework.plugins.interfaces.TokenDartPlugin;
import com.valsato.dart2.framework.util.ByteArrayConverterUtil;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.control.client.CustomerClient;
import com.valsato.rdc.control.client.DongleRequest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class acts as the access point for a remote token.
 * <p>
 * This class communicates via a server/client connection with a remote dongle program, called "dongle server"
 */
public class TokenPluginRemoteImpl implements TokenDartPlugin {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenPluginRemoteImpl.class);

    /**
     * Every request goes through this client; onDongleRequestTimeout also checks its runtime type
     * to decide whether to notify it.
     */
    private final AbstractClient client;

    // The dongle ID is cached in memory to avoid identical requests.
    // The cached value is cleared by discardCachedValues.
    private final AtomicReference<String> cachedDongleID = new AtomicReference<>();

    /**
     * Constructor.
     *
     * @param client the client to send messages to dongle server
     */
    public TokenPluginRemoteImpl(AbstractClient client) {
        this.client = client;
    }

    @Override
    public String getVersion() {
        // Package.getImplementationVersion returns null when the jar manifest does not declare an
        // implementation version.
        return this.getClass().getPackage().getImplementationVersion();
    }

    @Override
    public String getName() {
        return "Remote Token Plugin";
    }

    @Override
    public String getBundle() {
        return this.getClass().getPackage().getName();
    }

    @Override
    public UUID getUuid() {
        return null;
    }

    @Override
    public Microservice getWebContainer() {
        return null;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }


    /*
    ---------------------------------------------------
    Implementations of TokenDartPlugin
    ----------------------------------------------------
     */

    /**
     * Sends a initialization request to dongle server
     */
    @Override
    public synchronized void initialize() {
        LOGGER.debug("initialize remote dongle...");

        DongleInitDtoImpl impl = new DongleInitDtoImpl();
        // The bare DTO is sent rather than a DongleRequest, so nothing waits for an answer and
        // this call never reaches the timeout handling.
        client.send(impl);
    }

    @Override
    public synchronized void uninitialize() {
        //do nothing on remote dongle
    }

    @Override
    public synchronized boolean isDongleAvailable() {
        LOGGER.debug("checking dongle availability...");
        DongleAvailableRequestDtoImpl impl = new DongleAvailableRequestDtoImpl();
        // The response class passed here matches the generic type that waitForDongleResponse
        // returns below.
        DongleRequest<DongleAvailableRequestDto, DongleAvailableResponseDto> request = new DongleRequest<>(impl, DongleAvailableResponseDto.class);
        // The request is sent before the wait starts, because the wait only ends with an answer or
        // a TimeoutException.
        client.send(request);

        try {
            DongleAvailableResponseDto answer = request.waitForDongleResponse();
            LOGGER.debug("received answer for DongleAvailableRequestDto");
            LOGGER.trace("Answer for DongleAvailableRequestDto: {}", answer.isAvailable());

            return answer.isAvailable();

        } catch (TimeoutException e) {
            LOGGER.error("Timeout while checking dongle availability", e);
            // A timeout yields false, the same result as a dongle reported as unavailable, so
            // callers cannot tell the two cases apart.
            onDongleRequestTimeout();
            return false;
        }
    }

    @Override
    public synchronized Map<String, String> getTokenProperties() {
        LOGGER.debug("request dongle properties...");
        DonglePropertiesRequestDtoImpl impl = new DonglePropertiesRequestDtoImpl();

        DongleRequest<DonglePropertiesRequestDto, DonglePropertiesResponseDto> request = new DongleRequest<>(impl, DonglePropertiesResponseDto.class);
        client.send(request);

        try {
            DonglePropertiesResponseDto answer = request.waitForDongleResponse();
            LOGGER.debug("received answer for DonglePropertiesRequestDto");

            // The map is returned exactly as received; the stream below only builds text for the
            // trace log.
            Map<String, String> props = answer.getProperties();
            // print debug map to logger
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream outPrint = new PrintStream(out);
            // MapUtils.debugPrint with a null label writes the map into the in-memory stream, and
            // this work runs even when trace logging is disabled.
            MapUtils.debugPrint(outPrint, null, props);
            LOGGER.trace("Answer for DonglePropertiesRequestDto: {}", out.toString());

            return props;

        } catch (TimeoutException e) {
            LOGGER.error("Timeout while requesting dongle properties", e);
            onDongleRequestTimeout();
            // A timeout returns a new empty map rather than null, so callers can iterate the
            // result without a null check.
            return new HashMap<>();
        }
    }

    @Override
    public synchronized String getId() {
        // StringUtils.isBlank treats null, empty and whitespace-only values alike, so a blank id
        // from the server is requested again on every call instead of being reused.
        if (StringUtils.isBlank(cachedDongleID.get())) {
            LOGGER.debug("request dongle id...");
            DongleIdRequestDtoImpl impl = new DongleIdRequestDtoImpl();

            DongleRequest<DongleIdRequestDto, DongleIdResponseDto> request = new DongleRequest<>(impl, DongleIdResponseDto.class);
            client.send(request);

            try {
                DongleIdResponseDto answer = request.waitForDongleResponse();
                LOGGER.debug("received answer for DongleIdRequestDto");
                LOGGER.trace("Answer for DongleIdRequestDto: {}", answer.getDongleId());

                // Only a successful answer updates the cache; the timeout branch leaves it
                // unchanged.
                cachedDongleID.set(answer.getDongleId());
            } catch (TimeoutException e) {
                LOGGER.error("Timeout while requesting dongle id", e);
                onDongleRequestTimeout();
            }
        }
        // After a timeout this returns whatever the cache still holds, which is null unless a
        // value was stored earlier.
        return cachedDongleID.get();
    }

    @Override
    public synchronized Object encrypt(String algorithm, Object data, Map<String, Object> properties) {
        LOGGER.debug("request encrypt ...");
        LOGGER.trace("request encrypt parameter: algorithm: {} ; data: {} ; properties: {} ...", algorithm, data, properties);
        DongleEncryptRequestDto question = new DongleEncryptRequestDtoImpl();
        question.setAlgorithm(algorithm);
        // The cast requires data to be a byte array; any other type throws ClassCastException
        // before a request is built or sent.
        question.setData(ByteArrayConverterUtil.byteArrayToHexString((byte[]) data));
        question.setProperties(properties);

        DongleRequest<DongleEncryptRequestDto, DongleEncryptResponseDto> request = new DongleRequest<>(question, DongleEncryptResponseDto.class);
        client.send(request);

        try {
            DongleEncryptResponseDto answer = request.waitForDongleResponse();
            // The hex string in the answer is converted back to bytes, mirroring the encoding
            // applied to the input above.
            byte[] result = ByteArrayConverterUtil.hexStringToByteArray(answer.getResult());
            LOGGER.debug("received answer for DongleEncryptRequestDto");
            LOGGER.trace("Answer for DongleEncryptRequestDto: {}", ByteArrayConverterUtil.byteArrayToHexString(result));

            return result;

        } catch (TimeoutException e) {
            LOGGER.error("Timeout while requesting encrypt", e);
            onDongleRequestTimeout();
            // A timeout yields null, so callers must check the result before using it as a byte
            // array.
            return null;
        }
    }

    @Override
    public synchronized Object decrypt(String algorithm, Object data, Map<String, Object> properties) {
        LOGGER.debug("request decrypt...");
        LOGGER.trace("request decrypt parameter: algorithm: {} ; data: {} ; properties: {} ...", algorithm, data, properties);
        DongleDecryptRequestDto question = new DongleDecryptRequestDtoImpl();
        question.setAlgorithm(algorithm);
        // Same hex encoding and byte array requirement as in encrypt.
        question.setData(ByteArrayConverterUtil.byteArrayToHexString((byte[]) data));
        question.setProperties(properties);

        DongleRequest<DongleDecryptRequestDto, DongleDecryptResponseDto> request = new DongleRequest<>(question, DongleDecryptResponseDto.class);
        client.send(request);

        try {
            DongleDecryptResponseDto answer = request.waitForDongleResponse();
            byte[] result = ByteArrayConverterUtil.hexStringToByteArray(answer.getResult());
            LOGGER.debug("received answer for DongleDecryptRequestDto");
            // the decrypted plaintext is not logged, only its size
            LOGGER.trace("Answer for DongleDecryptRequestDto: {} bytes", result == null ? 0 : result.length);

            return result;

        } catch (TimeoutException e) {
            LOGGER.error("Timeout while requesting decrypt", e);
            onDongleRequestTimeout();
            // As with encrypt, a timeout yields null instead of throwing.
            return null;
        }
    }


    /**
     * Default operations whenever a timeout occurs during the requesting data from the remote dongle.
     */
    private void onDongleRequestTimeout() {
        // Only a CustomerClient exposes a timeout hook; with any other client type a timeout is
        // just logged.
        if (client instanceof CustomerClient) {
            ((CustomerClient) client).onDongleRequestTimeout();
        }
    }

    /**
     * This method is not synchronized and sends nothing; it only clears the cache. For example,
     * after getId has cached an id, calling this and then getId again sends a fresh id request.
     */
    public void discardCachedValues() {
        cachedDongleID.set(null);
    }
}
