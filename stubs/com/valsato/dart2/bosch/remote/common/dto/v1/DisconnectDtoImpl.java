/* Stand-in for the shared remote message library: DisconnectDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link DisconnectDto}. */
public class DisconnectDtoImpl extends PersistenceInfoDtoImpl implements DisconnectDto {
}
