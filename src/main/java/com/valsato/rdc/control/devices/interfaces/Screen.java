package com.valsato.rdc.control.devices.interfaces;

import java.awt.Rectangle;

/**
 * Interface for Screen device
 */
public interface Screen extends Device<ScreenChangeListener> {

    /**
     * Returns the monitor id of the client screen being remote controlled.
     *
     * @return
     */
    int getScreenID();

    /**
     * Returns current screen of the client being remote controlled.
     *
     * @return
     */
    Rectangle getBounds();

    /**
     * Subscribe for client screen change events.
     *
     * @param remoteItem
     */
    void subscribe(ScreenChangeListener remoteItem);

    /**
     * Unsubscribe from client screen change events.
     *
     * @param remoteItem
     */
    void unSubscribe(ScreenChangeListener remoteItem);

}
