package com.valsato.rdc.gui.frame;

import com.valsato.rdc.control.client.ServiceClient;
import com.valsato.rdc.control.devices.RemoteScreen;
import com.valsato.rdc.control.devices.interfaces.Screen;
import com.valsato.rdc.gui.CloseDialog;
import com.valsato.rdc.gui.DialogFactory;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 *
 * Class that adds listeners to the display screen
 */
public class MainFrameWindowAdapter extends WindowAdapter implements ComponentListener
{
	private final MainFrame frame;
	private final ServiceClient client;

	public MainFrameWindowAdapter(final MainFrame frame, final ServiceClient client)
	{
		super();
		this.frame = frame;
		this.client = client;
	}

	/**
	 * Asks for confirmation and a description before closing the session
	 */
	@Override
	public void windowClosing(WindowEvent e)
	{
		// The modal dialog blocks here until the user answers, so the answer is final on the next
		// line.
		final CloseDialog dialog = (CloseDialog) DialogFactory.getInstance().showCloseDialog(frame);

		if (dialog.getAnswer())
		{
			// The frame is disposed only on Yes, and before the client is told to close with the
			// trimmed description.
			frame.dispose();
			client.onClose(dialog.getDescription());
		}
	}

	/**
	 * Methods that implements the ComponentListener interface
	 */
	@Override
	public void componentResized(ComponentEvent e)
	{
		Screen[] screens = client.getScreens();
		// RemoteScreen.getCurrentDisplayed() is a 1-based screen number, hence the - 1. Only a
		// RemoteScreen is redrawn from its last full image.
		Screen displayedScreen = screens[RemoteScreen.getCurrentDisplayed() - 1];
		if (displayedScreen instanceof RemoteScreen)
		{
			((RemoteScreen)displayedScreen).forceDisplayLastFullImage();
		}
	}

	@Override
	public void componentMoved(ComponentEvent e)
	{
	}

	@Override
	public void componentShown(ComponentEvent e)
	{
	}

	@Override
	public void componentHidden(ComponentEvent e)
	{
		
	}
}
