/* Stand-in for the shared remote message library: DonglePropertiesResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.Map;

/** JSON-carried implementation of {@link DonglePropertiesResponseDto}. */
public class DonglePropertiesResponseDtoImpl extends DongleDtoImpl implements DonglePropertiesResponseDto {
    private Map<String, String> properties;

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
