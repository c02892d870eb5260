/* Stand-in for the shared remote message library: ConnectResponseDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.awt.Rectangle;
import java.util.Map;

/** JSON-carried implementation of {@link ConnectResponseDto}. */
public class ConnectResponseDtoImpl extends PersistenceInfoDtoImpl implements ConnectResponseDto {
    private boolean response;
    private OperatingSystem operatingSystem;
    private Rectangle[] screens;
    private Map<Integer, Boolean> modifiers;
    private boolean ibdDongle;

    @Override
    public boolean getResponse() {
        return response;
    }

    @Override
    public void setResponse(boolean response) {
        this.response = response;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    @Override
    public void setOperatingSystem(OperatingSystem operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    @Override
    public Rectangle[] getScreens() {
        return screens;
    }

    @Override
    public void setScreens(Rectangle[] screens) {
        this.screens = screens;
    }

    @Override
    public Map<Integer, Boolean> getModifiers() {
        return modifiers;
    }

    @Override
    public void setModifiers(Map<Integer, Boolean> modifiers) {
        this.modifiers = modifiers;
    }

    @Override
    public boolean isIbdDongle() {
        return ibdDongle;
    }

    @Override
    public void setIbdDongle(boolean ibdDongle) {
        this.ibdDongle = ibdDongle;
    }
}
