/* Stand-in for the shared remote message library: MouseWheelDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link MouseWheelDto}. */
public class MouseWheelDtoImpl implements MouseWheelDto {
    private int wheelRotation;

    @Override
    public int getWheelRotation() {
        return wheelRotation;
    }

    @Override
    public void setWheelRotation(int wheelRotation) {
        this.wheelRotation = wheelRotation;
    }
}
