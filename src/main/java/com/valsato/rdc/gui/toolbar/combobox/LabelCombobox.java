/*
 * Combo box whose items are JLabel objects, held in its own DefaultComboBoxModel and drawn by a
 * LabelItemRenderer that shows each label's icon and text.
 */
package com.valsato.rdc.gui.toolbar.combobox;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

public class LabelCombobox extends JComboBox<JLabel> {

	private static final long serialVersionUID = -3474806079886861987L;
	
	private final DefaultComboBoxModel<JLabel> model = new DefaultComboBoxModel<>();
	private final LabelItemRenderer labelItemRenderer = new LabelItemRenderer();
	
	public LabelCombobox() {
		setModel(model);
		setRenderer(labelItemRenderer);
	}

	/**
	 * Appends straight to the model.
	 */
	@Override
	public void addItem(JLabel label) {
		model.addElement(label);
	}

}
