package com.valsato.rdc.control;

import com.valsato.rdc.control.client.ServiceClient;
import com.valsato.rdc.control.devices.RemoteScreen;
import com.valsato.rdc.gui.display.DisplayPanel;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls the actualization of the display panel(shows remote display in local screen )
 Used for: 
 
  1. Display the remote display images recived
  2. display the remote display preview images recived
  3. display remote Mouse motions 
 
 
 */
public class DisplayManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(DisplayManager.class);

	// for saving the last received images for each screen
	protected Map<Integer, BufferedImage> lastFullImages = new HashMap<>();

	// stores the current position of the server mouse
	private Point currentMouseCoordinates = null;

	private MainFrame frame;

	private ServiceClient client;

	private final ScaleUtil scale;

	private final GraphicsEnvironment graphicsEnv;

	public DisplayManager() {
		graphicsEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		scale = new ScaleUtil();

	}

	public void setFrame(MainFrame frm) {
		this.frame = frm;
	}

	/**
	 * Gets the frame
	 *
	 * @return the frame
	 */
	public MainFrame getFrame() {
		return this.frame;
	}

	public void setServiceClient(ServiceClient cl) {
		this.client = cl;
	}

	public void reset() {

		// Both maps are cleared together. The next image of each screen is then treated as a new
		// screen and rebuilds its preview.
		lastFullImages.clear();
		lblScreenPreviews.clear();
	}

	/**
	 *
	 * Updates only one screen with the new image.
	 *
	 * @param screenID  to be updated
	 * @param image     which contains the data of the screen
	 * @param bounds    of the screen
	 */
	public void updateImage(int screenID, BufferedImage image, Rectangle bounds) {
		if (image != null) {

			// if a new screen is detected
			if (!lastFullImages.containsKey(screenID)) {

				// Save the preview image
				BufferedImage preview = scale.scaleImagetoPreview(image);
				updatePreview(screenID, preview);

			}

			// This must stay after the containsKey check. Storing first would make every screen
			// look known, and no preview would ever be created.
			lastFullImages.put(screenID, image);
			// update the image in the main display
			displayImage(screenID, image, bounds);
		}
	}

	/**
	 * Displays the received image in the display panel of the main window if the
	 * image is from the selected screen in the combox
	 *
	 * @param screenID the ID of the screen, that contains the updated data
	 * @param image    which contains the data of the screen
	 * @param bounds   the bounds of the screen
	 */
	private void displayImage(int screenID, BufferedImage image, Rectangle bounds) {
		// only update the image if the user selected the same screen that was updated!
		if (screenID == RemoteScreen.getCurrentDisplayed() && image != null) {

			// Resize the panel according to the remote bounds & aspect ratio, then scale the image to it
			updateDisplaySize(scaleDisplaySize(bounds));
			// This runs after updateDisplaySize, so the frame passed in already has the new size.
			BufferedImage scaledImage = scale.scaleImageToDisplay(image, frame);

			LOGGER.debug("Displaying image on screen{}", screenID);
			frame.getDisplayPanel().setImagetoScreen(scaledImage);

		}
	}

	/**
	 * Updates the preview size of the screens
	 */
	public void updatePreviewImages() {
		for (Map.Entry<Integer, BufferedImage> image : lastFullImages.entrySet()) {
			BufferedImage preview = scale.scaleImagetoPreview(image.getValue());
			updatePreview(image.getKey(), preview);

		}

	}

	/**
	 * A Hashmap of all screen previews
	 *
	 */
	private final Map<Integer, JLabel> lblScreenPreviews = new HashMap<>();

	/**
	 * Update the preview image in the combox
	 *
	 */
	private void updatePreview(int screenID, BufferedImage image) {
		// Preview labels are keyed by screenID - 1. This lets the loop below read them as 0..n-1,
		// so screen IDs are expected to run 1..n without gaps.
		boolean exist = lblScreenPreviews.containsKey(screenID - 1);
		// if not already exists, add it
		if (!exist) {

			JLabel lblPrev = new JLabel(new ImageIcon(image));
			lblPrev.setText("Screen " + screenID);
			lblPrev.setBorder(new EmptyBorder(5, 5, 5, 2));
			lblScreenPreviews.put((screenID - 1), lblPrev);

			// The combo box is filled only when the label count reaches the number of remote
			// screens exactly. Screens added after that only get a label, not a combo entry.
			if (lblScreenPreviews.size() == RemoteScreen.getNumOfScreens()) {

				// add preview images to combox if all screens put in list
				// and start displaying the current screen
				for (int i = 0; i < lblScreenPreviews.size(); i++) {
					frame.getToolbar().getCmbScreens().addItem(lblScreenPreviews.get(i));
					// Reaching updateImage from here does not create another preview, because this
					// screen is already in lastFullImages. If the current screen's first image is
					// the one being handled, nothing is cached yet and this call does nothing.
					forceDisplayImage(RemoteScreen.getCurrentDisplayed(),client.getScreens()[RemoteScreen.getCurrentDisplayed()-1].getBounds()); // display current image in
																								// cmb

				}

			} 
		} else {
			// For a known screen only the icon is swapped; the label and combo entry stay.
			lblScreenPreviews.get(screenID - 1).setIcon(new ImageIcon(image));
		}
		// repaint the preview images
		frame.repaint();
		frame.validate();

	}

	/**
	 * Displays the received mouse in the display panel of the main window
	 *
	 * @param mouseCoordinates the coordinates of the screen
	 */
	public void updateMouse(Point mouseCoordinates) {
		// transform the mouse coordinates from the server screen to display screen
		currentMouseCoordinates = scale.scaleMouseToDisplay(mouseCoordinates, frame);
		// set the newly calculated screen absolute coordinates of the mouse
		frame.getDisplayPanel().getDisplayLabel().setMouseCoordinates(currentMouseCoordinates);
	}

	/**
	 * Calculates the new size of the main display, limited by the desktop height.
	 *
	 * @param bounds the bounds of the selected screen
	 *
	 * @return display size keeping the aspect ratio of the screen
	 */
	private Dimension scaleDisplaySize(Rectangle bounds) {

		int widthDisplay = frame.getDisplayWidth();
		// Fit to the frame width first. With width 1000 and bounds 1920x1080 the scale is 0.5208
		// and the height is 562.
		double scalePercent = (double) widthDisplay / bounds.getWidth();
		int heightDisplay = (int) (scalePercent * bounds.getHeight());

		int desktopHeight = graphicsEnv.getMaximumWindowBounds().height;

		// if heightDisplay is bigger than deskop, calculate with desktop height
		if (heightDisplay + frame.getDeltaHeight() > desktopHeight) {
			heightDisplay = desktopHeight - frame.getDeltaHeight();
			scalePercent = (double) heightDisplay / bounds.getHeight();
			widthDisplay = (int) (scalePercent * bounds.getWidth());
		}

		return new Dimension(widthDisplay, heightDisplay);

	}

	/**
	 * Updates the right scaled size for both the display panel and the label on it.
	 *
	 * @param displaySize new size for display
	 */
	private void updateDisplaySize(Dimension displaySize) {

		// get the mainframe display panel
		DisplayPanel pnlDisplay = frame.getDisplayPanel();
		// set the size
		pnlDisplay.setPreferredSize(displaySize);
		pnlDisplay.setMinimumSize(displaySize);
		// apply size to the display label too
		frame.getDisplayPanel().getDisplayLabel().setSize(displaySize);
		frame.getDisplayPanel().getDisplayLabel().validate();
		pnlDisplay.validate();
		frame.pack();
	}

	public void forceDisplayImage(int screenID, Rectangle bounds) {
		// Does nothing until at least one image of that screen has been received.
		if (lastFullImages.containsKey(screenID)) {
			updateImage(screenID, lastFullImages.get(screenID),bounds);
		}
	}

}
