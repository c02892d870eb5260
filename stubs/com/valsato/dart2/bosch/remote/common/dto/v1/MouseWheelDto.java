/* Stand-in for the shared remote message library: MouseWheelDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Mouse wheel rotation. */
public interface MouseWheelDto extends Dto {
    int getWheelRotation();

    void setWheelRotation(int wheelRotation);
}
