/* Stand-in for the shared remote message library: DongleEncryptResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Hex result of the peer's token encrypt. */
public interface DongleEncryptResponseDto extends DongleCryptResponseDto {
}
