/* Stand-in for the shared remote message library: ConnectRequestDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link ConnectRequestDto}. */
public class ConnectRequestDtoImpl extends PersistenceInfoDtoImpl implements ConnectRequestDto {
}
