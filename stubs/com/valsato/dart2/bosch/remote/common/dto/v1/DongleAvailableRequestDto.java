/* Stand-in for the shared remote message library: DongleAvailableRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Asks whether the peer's token is available. */
public interface DongleAvailableRequestDto extends DongleDto {}
