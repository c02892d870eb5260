/* Stand-in for the shared remote message library: DongleDecryptRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** Asks the peer's token to decrypt hex data. */
public interface DongleDecryptRequestDto extends DongleDto {
    String getAlgorithm();

    void setAlgorithm(String algorithm);

    String getData();

    void setData(String data);

    Map<String, Object> getProperties();

    void setProperties(Map<String, Object> properties);
}
