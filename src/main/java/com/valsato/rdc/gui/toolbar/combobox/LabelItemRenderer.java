package com.valsato.rdc.gui.toolbar.combobox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * One shared panel draws every cell, so each call must overwrite all label state it depends on.
 */
public class LabelItemRenderer extends JPanel implements ListCellRenderer<Object> {
	
	private static final long serialVersionUID = 5608406800085970670L;
	
	// members
	private final JLabel lblItem = new JLabel();

	public LabelItemRenderer() {
		init();
	}
	
	private void init() {
		// set the layout utilized by the panel
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// Full weight with horizontal fill stretches the label across the cell; the 2-pixel insets
		// leave a light gray frame.
		constraints.weightx = 1;
		constraints.insets = new Insets(2, 2, 2, 2);
		// set JLabel background to opaque so the Jpanel's background is not painted
		lblItem.setOpaque(true);
		// align the label content to the left
		lblItem.setHorizontalAlignment(JLabel.LEFT);
		add(lblItem, constraints);
		setBackground(Color.LIGHT_GRAY);
	}
	
	@Override
	public Component getListCellRendererComponent(JList<? extends Object> list,
			Object value, int index, boolean isSelected, boolean cellHasFocus) {
		
		// Expects only JLabel values; any other type throws ClassCastException.
		JLabel screenItem = (JLabel) value;
		// create bold font for combo box item text
		lblItem.setFont(new Font("Arial", Font.BOLD, 10));
		// prevent NPE
		if (screenItem != null) {
			// set icon to label
			lblItem.setIcon(screenItem.getIcon());
			// set text to label
			lblItem.setText(screenItem.getText());
		}
		// Both colors are set in each branch, because the same label is reused for every cell.
		if (isSelected) {
			// set colors
			lblItem.setBackground(Color.GRAY);
			lblItem.setForeground(Color.YELLOW);
		} else {
			lblItem.setForeground(Color.BLACK);
			lblItem.setBackground(Color.LIGHT_GRAY);
		}
		// Returns the panel rather than the label, so the insets and panel background frame each
		// item.
		return this;
	}

}
