/* Stand-in for the shared remote message library: DongleCryptResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried hex result of a token encrypt or decrypt. */
public abstract class DongleCryptResponseDtoImpl extends DongleDtoImpl implements DongleCryptResponseDto {
    private String result;

    @Override
    public String getResult() {
        return result;
    }

    @Override
    public void setResult(String result) {
        this.result = result;
    }
}
