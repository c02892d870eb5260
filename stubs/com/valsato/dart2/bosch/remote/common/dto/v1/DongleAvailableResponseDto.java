/* Stand-in for the shared remote message library: DongleAvailableResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Whether the peer's token is available. */
public interface DongleAvailableResponseDto extends DongleDto {
    boolean isAvailable();

    void setAvailable(boolean available);
}
