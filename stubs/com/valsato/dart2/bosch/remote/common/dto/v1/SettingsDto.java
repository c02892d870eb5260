/* Stand-in for the shared remote message library: SettingsDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

/** Displayed screen, input lock and service dongle state. */
public interface SettingsDto extends Dto {
    int getDisplayedScreen();

    void setDisplayedScreen(int displayedScreen);

    boolean isInputLocked();

    void setInputLocked(boolean inputLocked);

    boolean isServiceclientDongleActive();

    void setServiceclientDongleActive(boolean serviceclientDongleActive);
}
