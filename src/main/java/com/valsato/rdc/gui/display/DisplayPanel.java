package com.valsato.rdc.gui.display;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class DisplayPanel extends JPanel
{
	private static final long serialVersionUID = -7102610544490229188L;

	private final DisplayLabel lblDisplay;

	/**
	 * Constructor
	 */
	public DisplayPanel()
	{
		// No layout manager, so the label's size and position come only from explicit calls.
		setLayout(null);

		lblDisplay = new DisplayLabel();
		lblDisplay.setAlignmentY(0);
		lblDisplay.setFont(lblDisplay.getFont().deriveFont(Font.BOLD));
		this.add(lblDisplay);

		this.setFocusable(true);

		this.requestFocusInWindow();
	}

	/**
	 * Writes the "image" on tag label
	 *
	 * @param image image the be displayed
	 */
	public void setImagetoScreen(final BufferedImage image)
	{
		// Posted to the event thread, so images can be pushed from any thread.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				lblDisplay.setIcon(new ImageIcon(image));
			}
		});
	}

	/**
	 * Gets the label
	 *
	 * @return tag label
	 */
	public DisplayLabel getDisplayLabel()
	{
		return lblDisplay;
	}
}
