/* Stand-in for the shared remote message library: DongleDecryptRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleDecryptRequestDto}. */
public class DongleDecryptRequestDtoImpl extends DongleCryptRequestDtoImpl implements DongleDecryptRequestDto {
}
