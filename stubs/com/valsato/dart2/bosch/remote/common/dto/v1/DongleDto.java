/* Stand-in for the shared remote message library: DongleDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Token message; a response carries the id of its request. */
public interface DongleDto extends Dto {
    String getId();

    void setId(String id);
}
