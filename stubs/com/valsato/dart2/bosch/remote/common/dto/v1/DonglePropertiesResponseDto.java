/* Stand-in for the shared remote message library: DonglePropertiesResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** The peer's token properties. */
public interface DonglePropertiesResponseDto extends DongleDto {
    Map<String, String> getProperties();

    void setProperties(Map<String, String> properties);
}
