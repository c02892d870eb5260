/*
 * Modal dialog that asks whether to close the session and requires a description first. The
 * constructor builds an absolutely positioned layout and ends with setVisible(true), which for a
 * modal dialog blocks until the dialog is disposed. Callers therefore read getAnswer and
 * getDescription after the constructor returns. A document listener re-checks the text on every
 * edit, so Yes is enabled only for non-blank text, and a size filter caps the text at 1000
 * characters. Yes and No both record the answer and then dispose the dialog.
 */
package com.valsato.rdc.gui;

import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.lang3.StringUtils;

public class CloseDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = -1148352906373514937L;

	private JPanel pnlDialog = null;

	private JButton btnYes = null;
	private JButton btnNo = null;
	private final JLabel lblCloseSession;
	private final JLabel lblDescription;
	private final JTextArea txtDescription;
	private final JScrollPane scrollPane;

	/**
	 * Stays false unless Yes is pressed; closing the window from its title bar also leaves it
	 * false.
	 */
	private boolean answer = false;

	public CloseDialog(final MainFrame frame)
	{
		// Passing true makes the dialog modal, which is what lets the constructor block at
		// setVisible.
		super(frame,true);

		setMinimumSize(new Dimension(500,180));
		setResizable(false);
		setTitle(MainFrame.BUNDLE.getString("RDC.CloseDialog.title"));

		// With null layouts here and on the panel, every child is placed only by its setBounds
		// call.
		getContentPane().setLayout(null);

		pnlDialog = new JPanel();
		pnlDialog.setBounds(0, 0, 494, 152);
		getContentPane().add(pnlDialog);
		pnlDialog.setLayout(null);

		lblDescription = new JLabel(MainFrame.BUNDLE.getString("RDC.CloseDialog.lblDescription"));
		lblDescription.setForeground(Color.BLACK);
		lblDescription.setFont(lblDescription.getFont().deriveFont(lblDescription.getFont().getStyle() | Font.PLAIN, 11));
		lblDescription.setBounds(10, 11, 494, 14);
		pnlDialog.add(lblDescription);

		btnYes = new JButton(MainFrame.BUNDLE.getString("RDC.Dialogs.btnYes"));
		btnYes.setBounds(320, 107, 80, 23);
		btnYes.setBackground(pnlDialog.getBackground());
		btnYes.addActionListener(this);
		// Yes starts disabled because the description starts empty.
		btnYes.setEnabled(false);
		pnlDialog.add(btnYes);

		btnNo = new JButton(MainFrame.BUNDLE.getString("RDC.Dialogs.btnNo"));
		btnNo.setBounds(400, 107, 80, 23);
		btnNo.setBackground(pnlDialog.getBackground());
		btnNo.addActionListener(this);
		pnlDialog.add(btnNo);

		txtDescription = new JTextArea("",3,0);
		txtDescription.setFont(new Font("Monospaced", Font.PLAIN, 11));
		txtDescription.setWrapStyleWord(true);
		txtDescription.setLineWrap(true);

		((AbstractDocument)txtDescription.getDocument()).setDocumentFilter(new DocumentSizeFilter(1000));

		// All three document events funnel into evaluateDescription, so typing, deleting and
		// pasting all update the Yes button.
		txtDescription.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				evaluateDescription();
			}

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				evaluateDescription();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				evaluateDescription();
			}
		});

		scrollPane = new JScrollPane(txtDescription);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setBounds(10, 32, 474, 65);
		pnlDialog.add(scrollPane);

		lblCloseSession = new JLabel(MainFrame.BUNDLE.getString("RDC.CloseDialog.lblCloseSession"));
		lblCloseSession.setForeground(Color.BLACK);
		lblCloseSession.setFont(lblCloseSession.getFont().deriveFont(lblCloseSession.getFont().getStyle() | Font.PLAIN, 11));
		lblCloseSession.setBounds(10, 111, 320, 14);
		pnlDialog.add(lblCloseSession);

		setLocationRelativeTo(frame);
		// Blocks here until Yes or No calls dispose, because the dialog is modal.
		setVisible(true);
	}

	private void evaluateDescription()
	{
		String txt = txtDescription.getText().trim();

		// trim plus isBlank means a description made only of spaces or newlines keeps Yes
		// disabled.
		if (StringUtils.isBlank(txt))
		{
			btnYes.setEnabled(false);
		}
		else
		{
			btnYes.setEnabled(true);
		}
	}

	public boolean getAnswer()
	{
		return answer;
	}

	public String getDescription()
	{
		// Returns the trimmed text, the same text that enabled Yes.
		return txtDescription.getText().trim();
	}

	/**
	 * Respond to the buttons
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		if (btnYes == e.getSource())
		{
			answer = true;
			dispose();
		}
		else if (btnNo == e.getSource())
		{
			answer = false;
			dispose();
		}
	}

	/**
	 * Rejects any edit that would push the document over maxChars, with a beep, rather than
	 * truncating the inserted text.
	 */
	public class DocumentSizeFilter extends DocumentFilter
	{
		private final int maxChars;

		public DocumentSizeFilter(final int maxChars)
		{
			this.maxChars = maxChars;
		}

		@Override
		public void insertString(final FilterBypass fb, final int offs, final String text, final AttributeSet attributes) throws BadLocationException
		{

			if ((fb.getDocument().getLength() + text.length()) <= maxChars)
			{
				super.insertString(fb, offs, text, attributes);
			}
			else
			{
				Toolkit.getDefaultToolkit().beep();
			}
		}

		@Override
		public void replace(final FilterBypass fb, final int offs, final int length, final String text, final AttributeSet attributes) throws BadLocationException
		{

			// The replaced length is subtracted first: with 998 characters, replacing a
			// 5-character selection by 7 gives 998 + 7 - 5 = 1000, which is still accepted.
			if ((fb.getDocument().getLength() + text.length() - length) <= maxChars)
			{
				super.replace(fb, offs, length, text, attributes);
			}
			else
			{
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}
}
