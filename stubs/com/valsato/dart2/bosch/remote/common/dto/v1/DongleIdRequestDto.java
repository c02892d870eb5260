/* Stand-in for the shared remote message library: DongleIdRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Asks for the peer's token id. */
public interface DongleIdRequestDto extends DongleDto {}
