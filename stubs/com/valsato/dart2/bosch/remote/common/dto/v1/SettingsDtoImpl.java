/* Stand-in for the shared remote message library: SettingsDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** JSON-carried implementation of {@link SettingsDto}. */
public class SettingsDtoImpl implements SettingsDto {
    private int displayedScreen;
    private boolean inputLocked;
    private boolean serviceclientDongleActive;

    @Override
    public int getDisplayedScreen() {
        return displayedScreen;
    }

    @Override
    public void setDisplayedScreen(int displayedScreen) {
        this.displayedScreen = displayedScreen;
    }

    @Override
    public boolean isInputLocked() {
        return inputLocked;
    }

    @Override
    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;
    }

    @Override
    public boolean isServiceclientDongleActive() {
        return serviceclientDongleActive;
    }

    @Override
    public void setServiceclientDongleActive(boolean serviceclientDongleActive) {
        this.serviceclientDongleActive = serviceclientDongleActive;
    }
}
