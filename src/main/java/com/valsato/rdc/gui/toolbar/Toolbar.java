/*
 * Builds the remote-screen toolbar: a bold label naming the current screen, a combo box of screen
 * items, a button that steps to the next screen and a toggle button for the dongle. The
 * constructor runs init, which lays the toolbar out, creates the widgets, adds them left to right
 * and only then attaches listeners, since each listener is handed widgets that must already exist.
 * The frame and client are kept only to pass to those listeners. The getters let other code update
 * the widgets; the combo box item listener rewrites the label through them.
 */
package com.valsato.rdc.gui.toolbar;

import com.valsato.rdc.control.client.ServiceClient;
import com.valsato.rdc.gui.frame.MainFrame;
import com.valsato.rdc.gui.toolbar.combobox.LabelCombobox;
import com.valsato.rdc.gui.toolbar.combobox.listener.LblCmbItemListener;
import com.valsato.rdc.gui.toolbar.combobox.listener.LblCmbPopupMenuListener;
import com.valsato.rdc.gui.toolbar.listener.BtnDongleActionListener;
import com.valsato.rdc.gui.toolbar.listener.BtnSwitchScreenActionListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class Toolbar extends JToolBar {

	private static final long serialVersionUID = -797244794737802591L;
	private final MainFrame frame;
	/**
	 * Transient, so the client is not written when the toolbar is serialized.
	 */
	private final transient ServiceClient client;
	
	private JLabel lblCurrentScreen;
	private LabelCombobox cmbScreens;
	private JButton btnSwitchScreen;
	private JToggleButton btnDongle;
	
	/**
	 * Preferred and maximum sizes are equal so the combo box stays 140 by 20 in the flow layout.
	 */
	private static final Dimension PREFERRED_SIZE = new Dimension(140, 20);
	private static final Dimension MAXIMUM_SIZE = new Dimension(140, 20);
	private static final int FONT_SIZE = 11;
	
	public Toolbar(MainFrame frame, ServiceClient client) {
		this.frame = frame;
		this.client = client;
		init();
	}
	
	/**
	 * Listeners must come last: addListener reads cmbScreens, btnSwitchScreen and btnDongle, which
	 * are still null before createWidgets runs.
	 */
	private void init() {
		setBounds(0, 0, 87, 16);
		setLayout(new FlowLayout(FlowLayout.CENTER));
		createWidgets();
		addWidgets();
		addListener();
	}
	
	private void createWidgets() {
		// Starts at screen 1 and uses the same "Screen: n  " form the item listener writes later;
		// the two trailing spaces keep a gap before the combo box.
		lblCurrentScreen = new JLabel("Screen: 1  ");
		lblCurrentScreen.setForeground(Color.BLACK);
		
		// OR-ing the current style with BOLD adds bold while keeping any other style bit already
		// set.
		lblCurrentScreen.setFont(lblCurrentScreen.getFont().deriveFont(
				lblCurrentScreen.getFont().getStyle() | Font.BOLD, FONT_SIZE));
		
		cmbScreens = new LabelCombobox();
		cmbScreens.setMaximumSize(MAXIMUM_SIZE);
		cmbScreens.setPreferredSize(PREFERRED_SIZE);
		
		// The icon path is resolved from the classpath root through the class loader, so the PNG
		// must be packaged under icons/.
		btnSwitchScreen = new JButton(new ImageIcon(this.getClass()
				.getClassLoader().getResource("icons/monitor_go.png")));
		btnSwitchScreen.setToolTipText(MainFrame.BUNDLE.getString(
				"RDC.MainFrame.btnSwitchScreen.tooltip"));
		
		btnDongle = new JToggleButton(new ImageIcon(this.getClass()
				.getClassLoader().getResource("icons/key.png")));
		
		btnDongle.setFont(btnDongle.getFont().deriveFont(btnDongle.getFont().getStyle() | Font.BOLD,
				FONT_SIZE));

		btnDongle.setText(MainFrame.BUNDLE.getString("RDC.MainFrame.btnDongle.text"));
		btnDongle.setToolTipText(MainFrame.BUNDLE.getString("RDC.MainFrame.btnDongle.tooltip"));
		// Opaque so the yellow background the dongle listener sets while selected is actually
		// painted.
		btnDongle.setOpaque(true);
	
		// prevent keyboard focus on the toolbar widgets
		cmbScreens.setFocusable(false);
		btnSwitchScreen.setFocusable(false);
		btnDongle.setFocusable(false);
	}

	private void addWidgets() {
		add(lblCurrentScreen);
		add(cmbScreens);
		add(btnSwitchScreen);
		add(btnDongle);
	}

	private void addListener() {
		btnSwitchScreen.addActionListener(new BtnSwitchScreenActionListener(cmbScreens));
		btnDongle.addActionListener(new BtnDongleActionListener(client, btnDongle));
		cmbScreens.addItemListener(new LblCmbItemListener(frame, client, cmbScreens));
		// The client must already hold its display manager here, because it is fetched once and
		// kept by the popup listener.
		cmbScreens.addPopupMenuListener(new LblCmbPopupMenuListener(client.getDisplayManager()));
	}

	public JLabel getLblCurrentScreen() {
		return lblCurrentScreen;
	}

	public LabelCombobox getCmbScreens() {
		return cmbScreens;
	}

	public JToggleButton getBtnDongle() {
		return btnDongle;
	}
	
}
