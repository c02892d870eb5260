/* Stand-in for the shared remote message library: DongleDecryptResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Hex result of the peer's token decrypt. */
public interface DongleDecryptResponseDto extends DongleCryptResponseDto {
}
