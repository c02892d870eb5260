/* Stand-in for the shared remote message library: DongleEncryptRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleEncryptRequestDto}. */
public class DongleEncryptRequestDtoImpl extends DongleCryptRequestDtoImpl implements DongleEncryptRequestDto {
}
