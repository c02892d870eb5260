/* Stand-in for the shared remote message library: DongleIdResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** The peer's token id. */
public interface DongleIdResponseDto extends DongleDto {
    String getDongleId();

    void setDongleId(String dongleId);
}
