/* Stand-in for the shared remote message library: PersistenceInfoDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** JSON-carried audit data (persistence info). */
public abstract class PersistenceInfoDtoImpl implements PersistenceInfoDto {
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
