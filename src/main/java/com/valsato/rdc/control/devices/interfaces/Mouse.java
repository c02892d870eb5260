package com.valsato.rdc.control.devices.interfaces;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * Interface for Mouse control devices
 */
public interface Mouse extends Device<MouseListener> {
    /**
     * Subscribe on client mouse events and cursor position changes.
     *
     * @param listener
     */
    void subscribe(MouseListener listener);

    /**
     * Unsubscribe from client mouse events and cursor position changes.
     *
     * @param listener
     */
    void unSubscribe(MouseListener listener);

    /**
     * Set the mouse cursor on the client to the specified position.
     *
     * @param newMousePosition
     * @param lastScreenSize
     */
    void setPosition(Point newMousePosition, Rectangle lastScreenSize);

    /**
     * Inject OS-dependent device event into the operation system.
     *
     * @param eventId
     * @param extra
     */
    void executeEvent(int eventId, int extra);

    /**
     * Emulates the mouse wheel on the client.
     *
     * @param rotations
     */
    void executeWheel(int rotations);

}
