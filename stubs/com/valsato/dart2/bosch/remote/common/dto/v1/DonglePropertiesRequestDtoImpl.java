/* Stand-in for the shared remote message library: DonglePropertiesRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DonglePropertiesRequestDto}. */
public class DonglePropertiesRequestDtoImpl extends DongleDtoImpl implements DonglePropertiesRequestDto {}
