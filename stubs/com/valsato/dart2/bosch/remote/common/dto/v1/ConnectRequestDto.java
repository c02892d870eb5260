/* Stand-in for the shared remote message library: ConnectRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** Request of the service side to open a session. */
public interface ConnectRequestDto extends Dto {
    Map<String, String> getPersistenceInfo();

    void setPersistenceInfo(Map<String, String> persistenceInfo);
}
