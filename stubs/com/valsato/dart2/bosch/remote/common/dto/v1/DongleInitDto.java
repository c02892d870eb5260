/* Stand-in for the shared remote message library: DongleInitDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Asks the peer to initialise its token. */
public interface DongleInitDto extends DongleDto {}
