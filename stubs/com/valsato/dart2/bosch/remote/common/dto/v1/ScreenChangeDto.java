/* Stand-in for the shared remote message library: ScreenChangeDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.awt.Rectangle;

/** Zipped image of a changed screen area. */
public interface ScreenChangeDto extends Dto {
    int getID();

    void setID(int id);

    int getScreenID();

    void setScreenID(int screenID);

    Rectangle getArea();

    void setArea(Rectangle area);

    byte[] getImage();

    void setImage(byte[] image);
}
