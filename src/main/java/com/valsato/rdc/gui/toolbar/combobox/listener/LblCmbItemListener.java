package com.valsato.rdc.gui.toolbar.combobox.listener;

import com.valsato.rdc.control.DisplayManager;
import com.valsato.rdc.control.client.ServiceClient;
import com.valsato.rdc.control.devices.RemoteScreen;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.rdc.gui.toolbar.combobox.LabelCombobox;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Turns a 0-based combo index into a 1-based screen number: index 0 becomes screen 1.
 */
public class LblCmbItemListener implements ItemListener {

	private final DisplayManager displManager;

	private final MainFrame frame;
	private final ServiceClient client;
	private final LabelCombobox cmbScreens;

	public LblCmbItemListener(MainFrame frame, ServiceClient client, LabelCombobox cmbScreens) {
		this.displManager = client.getDisplayManager();
		this.frame = frame;
		this.client = client;
		this.cmbScreens = cmbScreens;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// JComboBox fires both DESELECTED and SELECTED, so only SELECTED is acted on, once per
		// change.
		if (e.getStateChange() == ItemEvent.SELECTED) {
			// get selected index
			int selectedIndex = cmbScreens.getSelectedIndex();

			// set screen which will be displayed
			RemoteScreen.setCurrentDisplayed(selectedIndex + 1);

			// update toolbar label containing current display number
			frame.getToolbar().getLblCurrentScreen().setText("Screen: " + (selectedIndex + 1) + "  ");
			// invoke display manager to send new screen image
			displManager.forceDisplayImage(selectedIndex + 1, 
					client.getScreens()[selectedIndex].getBounds());
			
			// echo settings back to server
			client.transmitCurrentSettings();
		}
	}
}
