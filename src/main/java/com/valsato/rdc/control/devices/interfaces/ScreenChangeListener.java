package com.valsato.rdc.control.devices.interfaces;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Listener for any changes on the screen of the client.
 * <p/>
 * The listener is notified whenever dirty areas occurred.
 */
public interface ScreenChangeListener {

    /**
     * Notifies the listener that an area of the screen changed.
     *
     * @param screenId  the screen-ID to which this screen-image belongs to ({@link Screen#getScreenID()})
     * @param dirtyArea the changed area of the screen
     */
    void onScreenAreaChanged(int imageId, int screenId, Rectangle dirtyArea, BufferedImage image, int compressionRatio);
}
