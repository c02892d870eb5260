/*
 * Steps the screen combo box to the next screen, wrapping from the last to the first; the
 * selection change then runs the combo box's item listeners.
 */
package com.valsato.rdc.gui.toolbar.listener;

import com.valsato.rdc.control.devices.RemoteScreen;
import com.valsato.rdc.gui.toolbar.combobox.LabelCombobox;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class BtnSwitchScreenActionListener implements ActionListener {
	
	private LabelCombobox cmbScreens;
	
	public BtnSwitchScreenActionListener(LabelCombobox cmbScreens) {
		this.cmbScreens = cmbScreens;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		int currentScreen = RemoteScreen.getCurrentDisplayed();
		int numOfScreens = RemoteScreen.getNumOfScreens();
		
		// Screen numbers are 1-based and indices 0-based, so with 3 screens and screen 2 shown,
		// index 2 selects screen 3; with screen 3 shown, index 0 wraps to screen 1.
		if (currentScreen < numOfScreens) {
			// select the actual currentScreen index which is the next screen
			cmbScreens.setSelectedIndex(currentScreen);
		} else if (currentScreen == numOfScreens) {
			// select the first screen
			cmbScreens.setSelectedIndex(0);
		}
	}
}
