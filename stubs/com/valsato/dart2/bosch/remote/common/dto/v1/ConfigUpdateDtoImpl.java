/* Stand-in for the shared remote message library: ConfigUpdateDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** JSON-carried implementation of {@link ConfigUpdateDto}. */
public class ConfigUpdateDtoImpl implements ConfigUpdateDto {
    private Map<String, String> persistenceInfo;

    @Override
    public Map<String, String> getPersistenceInfo() {
        return persistenceInfo;
    }

    @Override
    public void setPersistenceInfo(Map<String, String> persistenceInfo) {
        this.persistenceInfo = persistenceInfo;
    }
}
