/* Stand-in for the shared remote message library: DongleCryptRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** JSON-carried algorithm, hex data and properties of a token encrypt or decrypt request. */
public abstract class DongleCryptRequestDtoImpl extends DongleDtoImpl implements DongleCryptRequestDto {
    private String algorithm;
    private String data;
    private Map<String, Object> properties;

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String getData() {
        return data;
    }

    @Override
    public void setData(String data) {
        this.data = data;
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
