/* Stand-in for the shared remote message library: DongleCryptRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** Messages carrying the algorithm, hex data and properties of a token encrypt or decrypt request. */
public interface DongleCryptRequestDto extends DongleDto {
    String getAlgorithm();

    void setAlgorithm(String algorithm);

    String getData();

    void setData(String data);

    Map<String, Object> getProperties();

    void setProperties(Map<String, Object> properties);
}
