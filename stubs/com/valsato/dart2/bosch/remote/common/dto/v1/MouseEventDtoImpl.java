/* Stand-in for the shared remote message library: MouseEventDtoImpl. */
package com.valsato.dart2.bosch.remote.common.dto.v1;

import java.awt.Point;

/** JSON-carried implementation of {@link MouseEventDto}. */
public class MouseEventDtoImpl implements MouseEventDto {
    private int event;
    private int button;
    private Point position;
    private int cursorType;

    @Override
    public int getEvent() {
        return event;
    }

    @Override
    public void setEvent(int event) {
        this.event = event;
    }

    @Override
    public int getButton() {
        return button;
    }

    @Override
    public void setButton(int button) {
        this.button = button;
    }

    @Override
    public Point getPosition() {
        return position;
    }

    @Override
    public void setPosition(Point position) {
        this.position = position;
    }

    @Override
    public int getCursorType() {
        return cursorType;
    }

    @Override
    public void setCursorType(int cursorType) {
        this.cursorType = cursorType;
    }
}
