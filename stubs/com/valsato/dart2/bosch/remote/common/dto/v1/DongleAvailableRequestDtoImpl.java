/* Stand-in for the shared remote message library: DongleAvailableRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleAvailableRequestDto}. */
public class DongleAvailableRequestDtoImpl extends DongleDtoImpl implements DongleAvailableRequestDto {}
