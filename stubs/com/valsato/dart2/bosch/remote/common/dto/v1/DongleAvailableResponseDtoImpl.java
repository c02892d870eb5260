/* Stand-in for the shared remote message library: DongleAvailableResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleAvailableResponseDto}. */
public class DongleAvailableResponseDtoImpl extends DongleDtoImpl implements DongleAvailableResponseDto {
    private boolean available;

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void setAvailable(boolean available) {
        this.available = available;
    }
}
