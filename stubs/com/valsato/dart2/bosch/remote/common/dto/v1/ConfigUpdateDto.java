/* Stand-in for the shared remote message library: ConfigUpdateDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Configuration change to be logged for the peer. */
public interface ConfigUpdateDto extends PersistenceInfoDto {
}
