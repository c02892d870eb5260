/* Stand-in for the shared remote message library: DongleInitDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleInitDto}. */
public class DongleInitDtoImpl extends DongleDtoImpl implements DongleInitDto {}
