/* Stand-in for the shared remote message library: ConnectResponseDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.awt.Rectangle;
import java.util.Map;

/** Customer's answer to a connect request. */
public interface ConnectResponseDto extends PersistenceInfoDto {
    boolean getResponse();

    void setResponse(boolean response);

    OperatingSystem getOperatingSystem();

    void setOperatingSystem(OperatingSystem operatingSystem);

    Rectangle[] getScreens();

    void setScreens(Rectangle[] screens);

    Map<Integer, Boolean> getModifiers();

    void setModifiers(Map<Integer, Boolean> modifiers);

    boolean isIbdDongle();

    void setIbdDongle(boolean ibdDongle);
}
