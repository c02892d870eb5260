package com.valsato.rdc.control.devices;

import com.valsato.rdc.control.DisplayManager;
import com.valsato.rdc.control.devices.interfaces.AbstractDevice;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.control.devices.interfaces.ScreenChangeListener;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides an end point for updating the screens of a customer. The
 * image is set per screen and passed to the display manager. Image IDs are
 * used to apply full images and subimages in order.
 *
 */
public class RemoteScreen extends AbstractDevice implements Screen {
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteScreen.class);

	/**
	 * Whether the remote screens have been initialized.
	 */
	private static boolean initialized = false;

	/**
	 * The number of screens deployed on the client.
	 */
	private static int numOfScreens = 0;

	/**
	 * This value is shared by all screens, and reset() sets it back to 1.
	 */
	private static int currentDisplayed = 1;

	/**
	 * Listeners, that receive created events.
	 */
	protected final List<ScreenChangeListener> listeners = Collections.synchronizedList(new LinkedList<ScreenChangeListener>());

	/**
	 * The screenID of the client screen.
	 */
	private final int screenID;

	/**
	 * The bounds representing the resolution of the client screen.
	 */
	private final Rectangle bounds;

	private final DisplayManager displayManager;

	/**
	 * The current updated server screen.
	 */
	private BufferedImage currentImage = null;

	/**
	 * The ID of the current image
	 */
	private int currentID = 0;

	/**
	 * The waiting subimages of the current screen, mapped to the corresponding
	 * ID.
	 */
	private final Map<Integer, BufferedImage> subimages = new HashMap<Integer, BufferedImage>();

	/**
	 * The waiting subimages areas
	 */
	private final Map<Integer, Rectangle> subimageAreas = new HashMap<Integer, Rectangle>();

	/**
	 * Flag if the current image has been updated
	 */
	private boolean imageUpdated;


	/**
	 * Constructor to create a screen for a remote device.
	 *
	 * @param dispManager
	 * @param screenID
	 * @param bounds
	 */
	public RemoteScreen(final DisplayManager dispManager, final int screenID, final Rectangle bounds) {
		super();
		this.screenID = screenID;
		LOGGER.info("Creating RemoteScreen {}...", screenID);

		this.bounds = bounds;
		LOGGER.info("Screen Resolution for screen{}: {}", screenID, bounds.toString());

		// The count is static and grows with every instance; only reset() sets it back to 0.
		numOfScreens++;

		this.displayManager = dispManager;
	}

	@Override
	public Rectangle getBounds() {
		return this.bounds;
	}

	/**
	 * Not supported for the remote screen.
	 */
	@Override
	public void forceChange(final ScreenChangeListener listener) {
		throw new UnsupportedOperationException("Not supported for remote screen implementation");
	}

	/**
	 * Returns the screenID of the remote screen.
	 *
	 * @return The screenID of the remote screen.
	 */
	@Override
	public int getScreenID() {
		return this.screenID;
	}

	/**
	 * Subscribes a {@link ScreenChangeListener}.
	 *
	 * @param listener
	 *            The listener that will be registered.
	 */
	@Override
	public void subscribe(final ScreenChangeListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * Removes a {@link ScreenChangeListener}.
	 *
	 * @param listener
	 *            The listener that will be removed.
	 */
	@Override
	public void unSubscribe(final ScreenChangeListener listener) {
		this.listeners.remove(listener);
	}

	public static void setInitialized(final boolean state) {
		initialized = state;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static int getNumOfScreens() {
		return numOfScreens;
	}

	public static void setCurrentDisplayed(final int id) {
		currentDisplayed = id;
	}

	public static int getCurrentDisplayed() {
		return currentDisplayed;
	}

	public synchronized void setDisplayImage(final int id, final BufferedImage image, final Rectangle changedArea) {
		LOGGER.debug("Received image(id: {}) for screen{}...", id, screenID);
		// Images older than the current ID are dropped. An equal ID is still accepted as a full
		// image but ignored as a subimage.
		if (id < currentID) {
			LOGGER.debug("Drop received image(id: {}) for screen{}. ID < currentID: {} ", id, screenID, currentID);
			return;
		}

		// An image counts as full only when its size equals the screen bounds, e.g. 1920x1080 for
		// 1920x1080 bounds. Anything else is a subimage drawn at changedArea. A full image
		// replaces the current one even if IDs were skipped.
		if (bounds.height == image.getHeight() && bounds.width == image.getWidth()){
			LOGGER.debug("Processing received fullimage(id: {}) for screen{}...",id , screenID);
			updateCurrentImage(id, image);
		} else {
			LOGGER.debug("Processing received subimage(id: {}) for screen{}...", id, screenID);
			processSubImage(id, image, changedArea);
		}

		// Merge waiting subimages if received next id
		processUnprocessedSubimages();
		// Remove unused and outdated images
		cleanUpSubImages();

		// Display the new image if it has been updated
		LOGGER.debug("Display image (currentID: {}) on screen{}", currentID, screenID);
		// imageUpdated stays false when a subimage was only cached, so caching alone does not
		// repaint.
		if (imageUpdated) {
			displayCurrentImage();
		}
	}

	private void processSubImage(final int id, final BufferedImage image, final Rectangle changedArea) {
		// Example: with currentID 5 and subimages 7 and 8 cached, subimage 6 is merged here.
		// processUnprocessedSubimages then merges 7 and 8 in turn, leaving currentID at 8.
		if (id == currentID + 1) {
			// IDs are consecutive, merge the image
			LOGGER.debug("Update current fullimage (currentID: {}) by subimage(id:{})", currentID, id);
			updateCurrentImage(id, mergeImage(image, changedArea));
		} else if (id > currentID) {
			// IDs are ahead of the current one, store waiting subimages
			LOGGER.debug("Cache subimage (id: {}) to process later", id);
			// Cached entries stay until currentID reaches their ID. cleanUpSubImages then drops
			// them, including entries skipped over by a newer full image.
			subimages.put(id, image);
			subimageAreas.put(id, changedArea);
		}
	}

	private void updateCurrentImage(final int id, final BufferedImage image){
		currentID = id;
		currentImage = image;
		imageUpdated = true;
	}

	private void displayCurrentImage(){
		displayManager.updateImage(screenID, currentImage, bounds);
		imageUpdated = false;
	}

	/**
	 * Repaints currentImage without checking imageUpdated and leaves that flag unchanged.
	 */
	public void forceDisplayLastFullImage() {
		// display the image even if imageUpdated is false
		displayManager.updateImage(screenID, currentImage, bounds);
	}

	private void processUnprocessedSubimages() {
		for (final Map.Entry<Integer, BufferedImage> entry : subimages.entrySet()) {
			final int key = entry.getKey();
			// Merging neither adds nor removes map entries, so iteration continues after the
			// recursive call. Entries at or below currentID are removed afterwards by
			// cleanUpSubImages.
			if (key == currentID + 1) {
				// merge image
				processSubImage(key, entry.getValue(), subimageAreas.get(key));
				// check other subimages
				processUnprocessedSubimages();
			}
		}
	}

	private void cleanUpSubImages() {
		// List with the keys of the subimages that have to be removed
		final List<Integer> trash = new ArrayList<Integer>();

		for (final Map.Entry<Integer, BufferedImage> entry : subimages.entrySet()) {
			final int key = entry.getKey();
			if (key <= currentID) {
				trash.add(key);
			}
		}

		for (final Integer id : trash) {
			subimages.remove(id);
			subimageAreas.remove(id);
		}
	}

	/**
	 * Merges the subimage into the local image.
	 *
	 * @param subimage
	 *            The subimage
	 * @return The merged image
	 */
	private BufferedImage mergeImage(final BufferedImage subimage, final Rectangle changedArea) {
		LOGGER.debug("Merge subimage of screen{}", screenID);
		// The subimage is drawn into currentImage in place, so the returned image is the same
		// object. If no full image exists yet, nothing is drawn, but the ID still advances.
		final BufferedImage mergedImage = currentImage;
		if(mergedImage != null && subimage != null) {
			final Graphics g = mergedImage.getGraphics();
			g.drawImage(subimage, changedArea.x, changedArea.y, changedArea.width, changedArea.height, null);
			g.dispose();
		}
		return mergedImage;
	}

	/**
	 * Only the static state shared by all screens is reset. This instance's image, ID and cached
	 * subimages are kept.
	 */
	@Override
	public void reset() {
		// reset remote screen implementation
		initialized = false;
		numOfScreens = 0;
		currentDisplayed = 1;
	}
}
