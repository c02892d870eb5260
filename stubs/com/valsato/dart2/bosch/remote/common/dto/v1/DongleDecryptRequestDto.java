/* Stand-in for the shared remote message library: DongleDecryptRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Asks the peer's token to decrypt hex data. */
public interface DongleDecryptRequestDto extends DongleCryptRequestDto {
}
