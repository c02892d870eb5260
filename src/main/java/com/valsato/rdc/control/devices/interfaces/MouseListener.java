package com.valsato.rdc.control.devices.interfaces;

import java.awt.Point;

/**
 * Interface to listen to mouse related events.
 */
public interface MouseListener {
    /**
     * Is fired after a change of the mouse cursor image.
     *
     * @param cursorType Cursor type. For information about included types see {@link com.valsato.rdc.control.utils.mouse.MouseCursor}
     */
    void onCursorTypeChanged(int cursorType);

    /**
     * Is fired after the mouse coordinates on the client have changed.
     *
     * @param position New position of the cursor on the client's screen.
     */
    void onCursorPositionChanged(Point position);

    /**
     * Is fired after a click on the client.
     *
     * @param eventId Event ID. For information about included Ids see {@link com.valsato.rdc.control.utils.mouse.MouseButton}
     * @param flags   Flags of the event. Depending on the system.
     */
    void onMouseEvent(int eventId, int flags);

    /**
     * Mouse wheel rotation.
     *
     * @param rotations Rotations determines if the wheel was rotated up or down.
     *                  <ul>
     *                  <li>Positive values: Wheel was rotated up.</li>
     *                  <li>Negative values: Wheel was rotated down.</li>
     *                  <li>Zero: Undefined.</li>
     *                  </ul>
     */
    void onMouseWheel(int rotations);
}
