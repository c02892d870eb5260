/* Stand-in for the shared remote message library: DongleIdRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DongleIdRequestDto}. */
public class DongleIdRequestDtoImpl extends DongleDtoImpl implements DongleIdRequestDto {}
