/* Stand-in for the shared remote message library: DongleEncryptResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleEncryptResponseDto}. */
public class DongleEncryptResponseDtoImpl extends DongleCryptResponseDtoImpl implements DongleEncryptResponseDto {
}
