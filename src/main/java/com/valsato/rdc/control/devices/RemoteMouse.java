/*
 * Turns local Swing mouse input on a JLabel canvas into events for the subscribed listeners. Moves
 * and drags are scaled through ScaleUtil against the display manager's frame and reported as
 * cursor positions, and wheel rotation is passed on unchanged. Presses and releases are held back
 * by two 200 ms Swing timers, which share the last press and release events with their callbacks.
 * A lone press or release is reported when its timer fires, while a second press inside the window
 * is reported as MOUSE_CLICKED instead. executeEvent, executeWheel and forceChange throw
 * UnsupportedOperationException.
 */
package com.valsato.rdc.control.devices;

import com.valsato.rdc.control.DisplayManager;
import com.valsato.rdc.control.ScaleUtil;
import com.valsato.rdc.control.devices.interfaces.AbstractDevice;
import com.valsato.rdc.control.devices.interfaces.Mouse;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles mouse events on the canvas from the local user and
 * notifies the subscribed listeners.
 *
 */
public class RemoteMouse extends AbstractDevice implements Mouse, MouseMotionListener, MouseListener, MouseWheelListener {

	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteMouse.class);

	/**
	 * Max delay to wait for second click in a short time
	 */
	private static final int MOUSECLICK_DELAY = 200;

	private final DisplayManager displayManager;
	private final ScaleUtil scale;

	/**
	 * Listeners, that receive created events.
	 */
	protected final List<com.valsato.rdc.control.devices.interfaces.MouseListener> listeners = Collections.synchronizedList(new LinkedList<com.valsato.rdc.control.devices.interfaces.MouseListener>());

	/**
	 * Last mouse press event
	 */
	private MouseEvent lastPressedEvent;
	/**
	 * Last mouse release event
	 */
	private MouseEvent lastReleasedEvent;

	/**
	 * Timer to notify mouse click event after mouse click press
	 */
	private final Timer pressedTimer = new Timer(MOUSECLICK_DELAY, new PressedActionListener());
	/**
	 * Timer to notify mouse click event after mouse click release
	 */
	private final Timer releasedTimer = new Timer(MOUSECLICK_DELAY, new ReleasedActionListener());


	/**
	 * The display manager supplies the frame used for scaling and receives the positions given to
	 * setPosition.
	 */
	public RemoteMouse(final DisplayManager dispManager) {
		super();
		LOGGER.info("Creating RemoteMouse...");
		this.displayManager = dispManager;
		this.scale = new ScaleUtil();
	}

	@Override
	public void subscribe(final com.valsato.rdc.control.devices.interfaces.MouseListener listener) {
		// Listeners are notified in subscription order; a listener added twice is notified twice,
		// and unSubscribe removes one occurrence.
		this.listeners.add(listener);
	}

	@Override
	public void unSubscribe(final com.valsato.rdc.control.devices.interfaces.MouseListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void setPosition(final Point position, final Rectangle bounds) {
		LOGGER.debug("Set remote cursor position to {}", position.toString());
		// The position is passed to the display manager as given, without scaling.
		this.displayManager.updateMouse(position);
	}

	@Override
	public void executeEvent(final int event, final int button) {
		throw new UnsupportedOperationException("Not supported for remote mouse implementation");
	}

	@Override
	public void executeWheel(final int rotation) {
		throw new UnsupportedOperationException("Not supported for remote mouse implementation");
	}

	@Override
	public void forceChange(final com.valsato.rdc.control.devices.interfaces.MouseListener listener) {
		throw new UnsupportedOperationException("Not supported for remote mouse implementation");
	}

	private void fireCursorPositionChanged(final Point currentPosition) {
		for (final com.valsato.rdc.control.devices.interfaces.MouseListener mouseListener : this.listeners) {
			mouseListener.onCursorPositionChanged(currentPosition);
		}
	}

	private void fireMouseEvent(final int event, final int button) {
		for (final com.valsato.rdc.control.devices.interfaces.MouseListener mouseListener : this.listeners) {
			mouseListener.onMouseEvent(event, button);
		}
	}

	private void fireMouseWheel(final int rotation) {
		for (final com.valsato.rdc.control.devices.interfaces.MouseListener mouseListener : this.listeners) {
			mouseListener.onMouseWheel(rotation);
		}
	}

	@Override
	public void mouseDragged(final MouseEvent e) {
		// The event source must be a JLabel or the cast throws ClassCastException; each drag also
		// requests keyboard focus for it.
		final JLabel l = (JLabel) (e.getSource());
		l.requestFocus();
		final Point scaledCoordinates = this.scale.scaleMouseToCustomerScreen(new Point(e.getX(), e.getY()), this.displayManager.getFrame());
		fireCursorPositionChanged(scaledCoordinates);
	}

	@Override
	public void mouseMoved(final MouseEvent e) {
		final JLabel l = (JLabel) (e.getSource());
		l.requestFocus();
		// Moves and drags both reach listeners only as cursor positions, with no button
		// information.
		final Point scaledCoordinates = this.scale.scaleMouseToCustomerScreen(new Point(e.getX(), e.getY()), this.displayManager.getFrame());
		fireCursorPositionChanged(scaledCoordinates);
	}

	@Override
	public void mouseClicked(final MouseEvent e) {
		final JLabel l = (JLabel) (e.getSource());
		// Clicks are not forwarded from here; they are built from presses in mousePressed and the
		// timers.
		l.requestFocus();
	}

	@Override
	public void mousePressed(final MouseEvent e) {
		// Ignore clicks beyond a double click
		if (e.getClickCount() > 2) {
			LOGGER.error("Mouseclick count > 2 on PRESSED");
			return;
		}
		// Stored before the timer check, so both the double-click report and the delayed press
		// report use the latest press.
		lastPressedEvent = e;
		if (pressedTimer.isRunning()) {
			pressedTimer.stop();
			// second press within the delay: report a double click
			onMouseClickEvent(lastPressedEvent, MouseEvent.MOUSE_CLICKED);
		} else {
			// The timer is not running here, so restart just starts it; if no second press comes
			// within 200 ms, PressedActionListener reports MOUSE_PRESSED.
			pressedTimer.restart();
		}
	}

	@Override
	public void mouseReleased(final MouseEvent e) {
		if (e.getClickCount() > 2) {
			LOGGER.error("Mouseclick count > 2 on RELEASED");
			return;
		}
		lastReleasedEvent = e;
		// A second release within the delay stops the pending timer, so neither release is
		// reported. Example: press at 0 ms, release at 80, press at 150, release at 230; the press
		// at 150 reports MOUSE_CLICKED, and the release at 230 stops the timer started at 80, so
		// no MOUSE_RELEASED follows.
		if (releasedTimer.isRunning()) {
			releasedTimer.stop();
		} else {
			releasedTimer.restart();
		}
	}

	/**
	 * Timer action listener
	 */
	private class PressedActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			// Swing timers repeat by default; stopping here makes each start fire only once.
			pressedTimer.stop();
			onMouseClickEvent(lastPressedEvent, MouseEvent.MOUSE_PRESSED);
		}
	}

	/**
	 * Timer action listener
	 */
	private class ReleasedActionListener implements ActionListener {
		@Override
		public void actionPerformed(final ActionEvent e) {
			releasedTimer.stop();
			// Single click example: press at 0 ms and release at 100 give MOUSE_PRESSED at 200 and
			// MOUSE_RELEASED at 300.
			onMouseClickEvent(lastReleasedEvent, MouseEvent.MOUSE_RELEASED);
		}
	}

	@Override
	public void mouseEntered(final MouseEvent e) {
		// NOP
	}

	@Override
	public void mouseExited(final MouseEvent e) {
		// NOP
	}

	@Override
	public void mouseWheelMoved(final MouseWheelEvent e) {
		final JLabel l = (JLabel) (e.getSource());
		l.requestFocus();
		// Wheel rotation counts notches, negative away from the user and positive toward; unlike
		// presses, it is neither scaled nor delayed.
		fireMouseWheel(e.getWheelRotation());
	}

	/**
	 * Notifies the listeners of a mouse event with the button of the given event.
	 */
	private void onMouseClickEvent(final MouseEvent e, final int eventType) {
		// The button comes from the stored event, so a double click reports the button of its
		// second press.
		fireMouseEvent(eventType, e.getButton());
	}

	/**
	 * Reset class and back to clean state.
	 */
	@Override
	public void reset() {
		// NOP
	}
}
