/* Stand-in for the shared remote message library: DongleIdResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleIdResponseDto}. */
public class DongleIdResponseDtoImpl extends DongleDtoImpl implements DongleIdResponseDto {
    private String dongleId;

    @Override
    public String getDongleId() {
        return dongleId;
    }

    @Override
    public void setDongleId(String dongleId) {
        this.dongleId = dongleId;
    }
}
