/*
 * Label that paints its icon and then a green ring of radius 5 centred on the last mouse
 * coordinates set. Setting null hides the ring.
 */
package com.valsato.rdc.gui.display;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;

import javax.swing.JLabel;

public class DisplayLabel extends JLabel
{
	private static final long serialVersionUID = 4878553369145880470L;
	private Point mouseCoordinates = new Point(0,0);

	public void setMouseCoordinates(Point mouseCoordinates) {
		this.mouseCoordinates = mouseCoordinates;
		
		// repaint makes the ring follow each new position.
		repaint();
		validate();
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g); // Correctly draws the image

		if(mouseCoordinates != null)
		{
			Graphics2D g2 = (Graphics2D) g;
			g2.setStroke(new BasicStroke(2));
			g.setColor(Color.GREEN);
			g.drawOval(mouseCoordinates.x - 5, mouseCoordinates.y - 5, 10, 10);
		}
	}
}
