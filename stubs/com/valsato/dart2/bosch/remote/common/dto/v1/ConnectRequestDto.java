/* Stand-in for the shared remote message library: ConnectRequestDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Request of the service side to open a session. */
public interface ConnectRequestDto extends PersistenceInfoDto {
}
