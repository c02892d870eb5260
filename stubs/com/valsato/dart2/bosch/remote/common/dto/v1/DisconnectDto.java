/* Stand-in for the shared remote message library: DisconnectDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Ends the session; carries the audit data with the description. */
public interface DisconnectDto extends PersistenceInfoDto {
}
