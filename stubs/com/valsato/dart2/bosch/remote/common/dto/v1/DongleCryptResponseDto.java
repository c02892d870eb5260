/* Stand-in for the shared remote message library: DongleCryptResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Messages carrying the hex result of a token encrypt or decrypt. */
public interface DongleCryptResponseDto extends DongleDto {
    String getResult();

    void setResult(String result);
}
