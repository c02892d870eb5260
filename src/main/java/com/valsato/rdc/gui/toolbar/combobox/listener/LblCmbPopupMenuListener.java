/*
 * Asks the display manager to refresh its preview images each time the screen combo box's popup is
 * about to open; closing or cancelling the popup does nothing.
 */
package com.valsato.rdc.gui.toolbar.combobox.listener;

import com.valsato.rdc.control.DisplayManager;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class LblCmbPopupMenuListener implements PopupMenuListener {

	private DisplayManager displayManager;
	
	public LblCmbPopupMenuListener(DisplayManager displManager) {
		this.displayManager = displManager;
	}
	
	/**
	 * Runs before the list appears, so the refresh comes ahead of the items being shown.
	 */
	@Override
	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		// refresh the preview images
		displayManager.updatePreviewImages();
	}

	@Override
	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		// do nothing
	}

	@Override
	public void popupMenuCanceled(PopupMenuEvent e) {
		// do nothing
	}
	
}
