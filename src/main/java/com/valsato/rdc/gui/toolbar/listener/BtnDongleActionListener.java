/*
 * Keeps the dongle toggle button's colour and the client's settings in step with its selected
 * state: selected paints it yellow and transmits true, true; deselected clears the colour and
 * transmits false, false.
 */
package com.valsato.rdc.gui.toolbar.listener;

import com.valsato.rdc.control.client.ServiceClient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

public class BtnDongleActionListener implements ActionListener {

	private final ServiceClient client;
	private final JToggleButton btnDongle;
	
	public BtnDongleActionListener(ServiceClient client, JToggleButton btnDongle) {
		this.client = client;
		this.btnDongle = btnDongle;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (btnDongle.isSelected()) {
			btnDongle.setBackground(Color.YELLOW);
			// enable software dongle device
			client.transmitSettings(true, true);
		} else {
			// A null background makes the button show its parent's background again.
			btnDongle.setBackground(null);
			// disable software dongle device
			client.transmitSettings(false, false);
		}
	}

}
