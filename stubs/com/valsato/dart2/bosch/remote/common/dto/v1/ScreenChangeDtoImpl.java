/* Stand-in for the shared remote message library: ScreenChangeDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.awt.Rectangle;

/** JSON-carried implementation of {@link ScreenChangeDto}. */
public class ScreenChangeDtoImpl implements ScreenChangeDto {
    private int id;
    private int screenID;
    private Rectangle area;
    private byte[] image;

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public int getScreenID() {
        return screenID;
    }

    @Override
    public void setScreenID(int screenID) {
        this.screenID = screenID;
    }

    @Override
    public Rectangle getArea() {
        return area;
    }

    @Override
    public void setArea(Rectangle area) {
        this.area = area;
    }

    @Override
    public byte[] getImage() {
        return image;
    }

    @Override
    public void setImage(byte[] image) {
        this.image = image;
    }
}
