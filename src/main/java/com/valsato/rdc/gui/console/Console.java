/*
 * Read-only text panel whose text area is static. The static writeText and clearText act on the
 * most recently constructed Console, so one must exist before they are called.
 */
package com.valsato.rdc.gui.console;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class Console extends JPanel
{
	private static final long serialVersionUID = 8477725487423148952L;
	private final JScrollPane scrollPane;
	private static JTextArea txtConsole;

	public Console()
	{
		setLayout(new GridLayout());

		txtConsole = new JTextArea("",4,0);
		txtConsole.setEditable(false);

		scrollPane = new JScrollPane(txtConsole);
		add(scrollPane);

	}

	public static void writeText(final String text)
	{
		// A newline is added only between entries, never before the first one.
		if ("".equals(txtConsole.getText()))
		{
			txtConsole.append(text);
		}
		else
		{
			txtConsole.append("\n" + text);
		}
	}

	public static void clearText()
	{
		txtConsole.setText("");
	}
}
