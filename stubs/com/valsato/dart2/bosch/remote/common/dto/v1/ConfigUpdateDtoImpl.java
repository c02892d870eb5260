/* Stand-in for the shared remote message library: ConfigUpdateDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link ConfigUpdateDto}. */
public class ConfigUpdateDtoImpl extends PersistenceInfoDtoImpl implements ConfigUpdateDto {
}
