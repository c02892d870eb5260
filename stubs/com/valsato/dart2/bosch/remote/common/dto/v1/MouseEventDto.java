/* Stand-in for the shared remote message library: MouseEventDto. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.awt.Point;

/** Mouse position, button event or cursor type. */
public interface MouseEventDto extends Dto {
    int getEvent();

    void setEvent(int event);

    int getButton();

    void setButton(int button);

    Point getPosition();

    void setPosition(Point position);

    int getCursorType();

    void setCursorType(int cursorType);
}
