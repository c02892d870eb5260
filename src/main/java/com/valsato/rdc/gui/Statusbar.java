/*
 * Status panel for the bottom of the main window, using the shared frame colours and font. An
 * inner grid bag panel holds one bold label, one point larger than the default font, in its first
 * column.
 */
package com.valsato.rdc.gui;

import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class Statusbar extends JPanel
{
	private static final long serialVersionUID = 1026040172512931387L;

	private final JPanel pnlStatus;
	private final JLabel lblStatus;

	/**
	 * Constructor
	 */
	public Statusbar()
	{
		final float size = MainFrame.DEFAULT_FONT.getSize();

		setLayout(new BorderLayout(5, 5));
		setBackground(MainFrame.BACKGROUND_COLOR);
		setForeground(MainFrame.FOREGROUND_COLOR);

		this.pnlStatus = new JPanel();
		this.add(pnlStatus, BorderLayout.CENTER);
		GridBagLayout gblPanelStatus = new GridBagLayout();
		gblPanelStatus.columnWidths = new int[] { 0, 0, 70, 70 };
		gblPanelStatus.rowHeights = new int[] { 39, 0 };
		// Only the second column has weight, so it takes all extra width and keeps the label at
		// the left end.
		gblPanelStatus.columnWeights = new double[] { 0.0, 1.0, 0.0, 0.0, Double.MIN_VALUE };
		gblPanelStatus.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
		pnlStatus.setLayout(gblPanelStatus);

		this.lblStatus = new JLabel("Status");
		lblStatus.setFont(MainFrame.DEFAULT_FONT.deriveFont(Font.BOLD,size+1));
		
		GridBagConstraints gbcLabelStatus = new GridBagConstraints();
		gbcLabelStatus.anchor = GridBagConstraints.EAST;
		gbcLabelStatus.fill = GridBagConstraints.VERTICAL;
		// Puts 10 pixels of padding left of the label and 5 pixels right of it.
		gbcLabelStatus.insets = new Insets(0, 10, 0, 5);
		gbcLabelStatus.gridx = 0;
		gbcLabelStatus.gridy = 0;
		pnlStatus.add(lblStatus, gbcLabelStatus);
	}

	public void setStatus(String status)
	{
		
	}
	
	public void clearStatus()
	{
		
	}
}
