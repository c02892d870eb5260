/*
 * Main application window: the display panel fills the centre, the toolbar sits above it, and a
 * south panel holds the status bar, with the console added on demand. The constructor stores the
 * client and runs initFrame, which creates, adds and wires the widgets before pack sizes the
 * window. Mouse and keyboard events on the display label go to the client's remote devices, and
 * closing the window is routed through MainFrameWindowAdapter. The static bundle, font and colours
 * are shared by the other GUI classes.
 */
package com.valsato.rdc.gui.frame;

import com.valsato.dart2.bosch.service.internationalization.I18NUtil;
import com.valsato.dart2.bosch.service.internationalization.ResourceBundleFactory;
import com.valsato.dart2.bosch.service.internationalization.Utf8ResourceBundleFormatted;
import com.valsato.rdc.control.client.AbstractClient;
import com.valsato.rdc.control.client.ServiceClient;
import com.valsato.rdc.control.devices.RemoteKeyboard;
import com.valsato.rdc.control.devices.RemoteMouse;
import com.valsato.rdc.gui.DialogFactory;
import com.valsato.rdc.gui.Statusbar;
import com.valsato.rdc.gui.console.Console;
import com.valsato.rdc.gui.display.DisplayPanel;
import com.valsato.rdc.gui.toolbar.Toolbar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainFrame extends JFrame
{
	private static final long serialVersionUID = 5896128199268822375L;

	private static final Logger LOGGER = LoggerFactory.getLogger(MainFrame.class);

	public static final Utf8ResourceBundleFormatted BUNDLE = ResourceBundleFactory.newDefaultResourceBundle();

	public static final Font DEFAULT_FONT = UIManager.getFont("Label.font", I18NUtil.getLocale());

	public static final Color FOREGROUND_COLOR = new Color(0x26477C);
	public static final Color BACKGROUND_COLOR = new Color(0x97A9B9);


	/**
	 * Cast to ServiceClient when the toolbar and window adapter are built, so a client of another
	 * type fails there.
	 */
	private final transient AbstractClient client;

	// Child panels
	private DisplayPanel pnlDisplay;
	private Console pnlConsole;
	private Toolbar toolBar;
	private JPanel pnlSouth;
	private JPanel pnlStatus;
	/**
	 * Decides whether the toolbar's dongle button is enabled.
	 */
	private final boolean isCustomerIbdDongle;

	/**
	 * Constructor
	 *
	 */
	public MainFrame(AbstractClient client, boolean isCustomerIbdDongle)
	{
		super();
		LOGGER.info("Creating GUI...");
		this.client = client;
		this.isCustomerIbdDongle = isCustomerIbdDongle;
		initFrame();
	}

	/**
	 * Initializes window
	 */
	private void initFrame()
	{
		setTitle(BUNDLE.getString("RDC.MainFrame.title"));
		getContentPane().setLayout(new BorderLayout());
		setMinimumSize(new Dimension(600, 400));
		setResizable(true);

		try
		{
			setIconImage(ImageIO.read(getClass().getClassLoader().getResource("icons/Bosch-logo-square.png")));
		}
		catch (IOException ex)
		{
			LOGGER.error("Error loading icon!", ex);
		}

		// The window does not close on its own; the window adapter disposes it only after the
		// close dialog is confirmed.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

		createWidgets();
		addWidgets();
		addListener();

		// pack uses the display panel's preferred 1000 by 600 plus the toolbar and south panel,
		// within the 600 by 400 minimum.
		pack();

		// With no parent frame set, this centres the window on the screen.
		setLocationRelativeTo(DialogFactory.getInstance().getParentFrame());
	}

	/**
	 * Creates widgets
	 */
	private void createWidgets()
	{
		pnlDisplay = new DisplayPanel();
		pnlDisplay.setPreferredSize(new Dimension(1000, 600));

		toolBar = new Toolbar(this, (ServiceClient) client);
		if (toolBar.getBtnDongle() != null)
		{
			toolBar.getBtnDongle().setEnabled(isCustomerIbdDongle);
		}

		pnlStatus = new Statusbar();
		pnlConsole = new Console();

		// Bottom panel holding the status bar and, when shown, the console
		pnlSouth = new JPanel();
		pnlSouth.setLayout(new BoxLayout(pnlSouth, BoxLayout.Y_AXIS));
		pnlSouth.add(pnlStatus);
	}

	/**
	 * Add to contentPane all widgets
	 *
	 */
	private void addWidgets()
	{
		getContentPane().add(pnlDisplay, BorderLayout.CENTER);
		getContentPane().add(toolBar, BorderLayout.NORTH);
		getContentPane().add(pnlSouth, BorderLayout.SOUTH);
	}

	/**
	 * Adds to mainFrame all listeners
	 *
	 */
	private void addListener()
	{
		// The same RemoteMouse receives motion, button and wheel events, while key events go to
		// the client's RemoteKeyboard.
		pnlDisplay.getDisplayLabel().addMouseMotionListener((RemoteMouse) client.getMouse());
		pnlDisplay.getDisplayLabel().addMouseListener((RemoteMouse) client.getMouse());
		pnlDisplay.getDisplayLabel().addKeyListener((RemoteKeyboard) client.getKeyboard());
		pnlDisplay.getDisplayLabel().addMouseWheelListener((RemoteMouse) client.getMouse());
		// One adapter serves as window listener for closing and as component listener for
		// redrawing after a resize.
		final MainFrameWindowAdapter windowAdapter = new MainFrameWindowAdapter(this, (ServiceClient) client);
		addWindowListener(windowAdapter);
		addComponentListener(windowAdapter);
	}

	public Toolbar getToolbar()
	{
		return toolBar;
	}

	/**
	 * Gets the display panel
	 */
	public DisplayPanel getDisplayPanel()
	{
		return pnlDisplay;
	}

	public int getDisplayWidth()
	{
		return pnlDisplay.getWidth();
	}

	public int getDisplayHeight()
	{
		return pnlDisplay.getHeight();
	}

	/**
	 * Returns the status bar panel
	 *
	 */
	public JPanel getStatusBar()
	{
		return pnlStatus;
	}

	public void showConsole()
	{
		// Index 0 puts the console above the status bar.
		pnlSouth.add(pnlConsole, 0);
	}

	public void hideConsole()
	{
		pnlSouth.remove(pnlConsole);
	}

	public int getDeltaHeight()
	{
		// Height taken by everything except the display. For example, a display offset of 40,
		// insets of 30 and 8, and a 39-pixel south panel give 117.
		return getDisplayPanel().getY() + getInsets().top + getInsets().bottom + pnlSouth.getHeight();
	}
}
