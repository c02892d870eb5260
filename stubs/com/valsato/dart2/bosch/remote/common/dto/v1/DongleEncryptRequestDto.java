/* Stand-in for the shared remote message library: DongleEncryptRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Asks the peer's token to encrypt hex data. */
public interface DongleEncryptRequestDto extends DongleCryptRequestDto {
}
