/*
 * Builds the main frame and hands it to the client's display manager.
 */
package com.valsato.rdc.gui.frame;

import com.valsato.rdc.control.client.ServiceClient;

public class FrameCreator
{

	public MainFrame createMainFrame(ServiceClient client, boolean isCustomerIbdDongle)
	{
		MainFrame frame = new MainFrame(client, isCustomerIbdDongle);
		client.getDisplayManager().setFrame(frame);

		return frame;
	}
}
