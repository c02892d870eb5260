/*
 * Captures one screen through java.awt.Robot on a scheduled executor and sends images to its
 * listeners. A capture is skipped unless this screen's ID matches the static currentDisplayed;
 * otherwise it grabs the pixels and compares them with the previous capture. A full frame is sent
 * on the first capture, on a size change, or when 5000 ms have passed since the last full one.
 * Otherwise only the bounding rectangle of changed pixels is sent, and nothing is sent when no
 * pixel changed. capture and forceChange share the imageID counter under the instance lock, so IDs
 * rise by one across both.
 */
package com.valsato.rdc.control.devices;

import com.valsato.bosch.utils.TimeProvider;
import com.valsato.rdc.control.devices.interfaces.AbstractDevice;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.control.devices.interfaces.ScreenChangeListener;

import java.awt.GraphicsDevice;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A screen of the customer. While capturing, it sends the screen to the subscribed listeners: a
 * full image first and every few seconds, in between only the area that changed. Each image gets
 * the next ID, so the service side can apply them in order. Only the screen the service side
 * displays sends images.
 */
public class LocalScreen extends AbstractDevice implements Screen {

	private static final Logger LOGGER = LoggerFactory.getLogger(LocalScreen.class);

	/**
	 * Delay in milliseconds between the end of one capture and the start of the next.
	 */
	private static final int CAPTURE_DELAY = 100;

	/**
	 * Interval in milliseconds after which a full image is sent again.
	 */
	private static final long FULL_IMAGE_INTERVAL = 5000;

	/**
	 * Key of the image compression in the client configuration: below 100 the JPEG quality in
	 * percent, from 100 on lossless PNG.
	 */
	private static final String COMPRESSION_KEY = "compressionRatio";

	/**
	 * Used when the configuration lacks the key or holds no integer there.
	 */
	private static final int DEFAULT_COMPRESSION = 75;

	/**
	 * The screen the service side displays, shared by all screens.
	 */
	private static volatile int currentDisplayed = 1;

	/**
	 * Listeners, that receive created events.
	 */
	protected final List<ScreenChangeListener> listeners = Collections.synchronizedList(new LinkedList<ScreenChangeListener>());

	private final int screenID;
	private final GraphicsDevice device;
	private final Robot robot;
	private final TimeProvider timeProvider;
	/**
	 * reset shuts this executor down, which ends every task scheduled on it, not just this
	 * screen's capture.
	 */
	private final ScheduledExecutorService executor;
	/**
	 * Passed unchanged with every image to the listeners.
	 */
	private final int compression;

	/**
	 * Pixels of the last capture, null until the first one.
	 */
	private int[] lastPixels;
	/**
	 * Width of the last capture; together with lastPixels.length it detects a resolution change.
	 */
	private int lastWidth;
	/**
	 * Time of the last full image per timeProvider; it starts at 0, but the first capture is full
	 * anyway since lastPixels is null.
	 */
	private long lastFullImageTime;
	/**
	 * Incremented before each send, so the first image gets ID 1.
	 */
	private int imageID = 0;

	public LocalScreen(final int screenID, final GraphicsDevice device, final Robot robot, final TimeProvider timeProvider,
			final ScheduledExecutorService executor, final Map<String, String> clientConfig) {
		super();
		LOGGER.info("Creating LocalScreen {}...", screenID);
		this.screenID = screenID;
		this.device = device;
		this.robot = robot;
		this.timeProvider = timeProvider;
		this.executor = executor;
		this.compression = readCompression(clientConfig);
	}

	private static int readCompression(final Map<String, String> clientConfig) {
		if (clientConfig != null && clientConfig.containsKey(COMPRESSION_KEY)) {
			try {
				// trim allows surrounding spaces, so " 90 " gives 90; values of 100 or more are
				// passed on as given.
				return Integer.parseInt(clientConfig.get(COMPRESSION_KEY).trim());
			} catch (final NumberFormatException | NullPointerException e) {
				LOGGER.warn("Invalid image compression '{}', using {}", clientConfig.get(COMPRESSION_KEY), DEFAULT_COMPRESSION);
			}
		}
		return DEFAULT_COMPRESSION;
	}

	/**
	 * Takes effect for all screens from their next capture. A screen switched to sends a full
	 * image only if it never captured or its last full image is older than 5000 ms; otherwise it
	 * sends a diff against its last capture.
	 */
	public static void setCurrentDisplayed(final int id) {
		currentDisplayed = id;
	}

	@Override
	public int getScreenID() {
		return this.screenID;
	}

	@Override
	public Rectangle getBounds() {
		// Bounds in global desktop coordinates, read fresh each time so a changed resolution shows
		// in the next capture.
		return device.getDefaultConfiguration().getBounds();
	}

	@Override
	public void subscribe(final ScreenChangeListener listener) {
		this.listeners.add(listener);
	}

	@Override
	public void unSubscribe(final ScreenChangeListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * Starts capturing the screen on the executor.
	 */
	public void startCapturing() {
		LOGGER.info("Start capturing screen{}", screenID);
		// A fixed delay means captures never overlap; the 100 ms count from the end of one
		// capture, which can itself take longer on large screens.
		executor.scheduleWithFixedDelay(this::capture, 0, CAPTURE_DELAY, TimeUnit.MILLISECONDS);
	}

	/**
	 * Synchronized with forceChange, so the pixel state and imageID are never changed from two
	 * threads at once.
	 */
	private synchronized void capture() {
		// A thrown exception would end the scheduled capture, so it is only logged.
		try {
			// Checked on each round rather than by cancelling the task, so switching back resumes
			// without a restart.
			if (currentDisplayed != screenID) {
				return;
			}
			final BufferedImage image = robot.createScreenCapture(getBounds());
			final int width = image.getWidth();
			final int height = image.getHeight();
			// One int per pixel, row by row with scan width equal to width, so pixel (x, y) sits
			// at y*width + x, as findChangedArea expects.
			final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
			final long now = timeProvider.millis();
			Rectangle area;
			// Full image when there is no reference, when the width or pixel count changed (for
			// example 1920x1080 to 1280x1024), or after 5000 ms; with the last full image at
			// 10000, a capture at 15000 is full and one at 14900 is a diff.
			if (lastPixels == null || lastWidth != width || lastPixels.length != pixels.length
					|| now - lastFullImageTime >= FULL_IMAGE_INTERVAL) {
				area = new Rectangle(0, 0, width, height);
				lastFullImageTime = now;
			} else {
				area = findChangedArea(lastPixels, pixels, width, height);
			}
			// The new pixels become the reference even when nothing changed, so each diff is
			// against the directly preceding capture.
			lastPixels = pixels;
			lastWidth = width;
			// Null only when no pixel differs; then nothing is sent and imageID stays as it is.
			if (area != null) {
				// getSubimage shares the capture's raster rather than copying it.
				fireScreenAreaChanged(++imageID, area, image.getSubimage(area.x, area.y, area.width, area.height));
			}
		} catch (final RuntimeException e) {
			LOGGER.error("Error capturing screen{}", screenID, e);
		}
	}

	/**
	 * @return the bounding rectangle of the changed pixels, or null if none changed
	 */
	private static Rectangle findChangedArea(final int[] before, final int[] after, final int width, final int height) {
		// Starts as an empty box, with the minimums beyond the last pixel and the maximums at -1,
		// which each differing pixel widens.
		int minX = width;
		int minY = height;
		int maxX = -1;
		int maxY = -1;
		for (int y = 0; y < height; y++) {
			final int row = y * width;
			for (int x = 0; x < width; x++) {
				if (before[row + x] != after[row + x]) {
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x);
					minY = Math.min(minY, y);
					// Rows are scanned top to bottom, so the current y is always the largest so
					// far.
					maxY = y;
				}
			}
		}
		// Example: changes at (1,0) and (2,3) give minX 1, maxX 2, minY 0 and maxY 3, so
		// Rectangle(1, 0, 2, 4); a maxX still at -1 means no change.
		return maxX < 0 ? null : new Rectangle(minX, minY, maxX - minX + 1, maxY - minY + 1);
	}

	private void fireScreenAreaChanged(final int id, final Rectangle area, final BufferedImage image) {
		LOGGER.trace("Screen{} changed (id: {}) in {}", screenID, id, area);
		// Listeners are called on the capture thread inside the synchronized capture, so a slow
		// listener delays the next capture.
		for (final ScreenChangeListener listener : this.listeners) {
			// The client reads the image ID first and the screen ID second.
			listener.onScreenAreaChanged(id, screenID, area, image, compression);
		}
	}

	/**
	 * Sends the given listener the current full image with the next ID.
	 */
	@Override
	public synchronized void forceChange(final ScreenChangeListener listener) {
		// Captures afresh, ignores currentDisplayed, and leaves lastPixels and lastFullImageTime
		// alone, so the next scheduled capture may still send only a diff to all listeners.
		final BufferedImage image = robot.createScreenCapture(getBounds());
		listener.onScreenAreaChanged(++imageID, screenID, new Rectangle(0, 0, image.getWidth(), image.getHeight()), image, compression);
	}

	/**
	 * Stops capturing; the executor is shut down.
	 */
	@Override
	public void reset() {
		// The executor is final, so after this, scheduling on it again through startCapturing
		// throws RejectedExecutionException.
		executor.shutdownNow();
	}
}
