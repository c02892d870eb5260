/* Stand-in for the shared remote message library: DonglePropertiesRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Asks for the peer's token properties. */
public interface DonglePropertiesRequestDto extends DongleDto {}
