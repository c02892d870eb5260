/* Stand-in for the shared remote message library: PersistenceInfoDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** Messages carrying the audit data (persistence info). */
public interface PersistenceInfoDto extends Dto {
    Map<String, String> getPersistenceInfo();

    void setPersistenceInfo(Map<String, String> persistenceInfo);
}
