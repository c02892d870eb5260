/* Stand-in for the shared remote message library: DongleDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.util.UUID;

/** Base of the token messages; each new one gets a unique id. */
public abstract class DongleDtoImpl implements DongleDto {
    private String id = UUID.randomUUID().toString();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
