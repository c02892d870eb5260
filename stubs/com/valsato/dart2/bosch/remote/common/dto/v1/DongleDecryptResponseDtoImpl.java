/* Stand-in for the shared remote message library: DongleDecryptResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleDecryptResponseDto}. */
public class DongleDecryptResponseDtoImpl extends DongleCryptResponseDtoImpl implements DongleDecryptResponseDto {
}
