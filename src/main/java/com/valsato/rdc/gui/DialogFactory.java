/*
 * Lazily created single point for showing dialogs, with one static parent frame shared by all
 * callers. Message dialogs are queued on the event dispatch thread and return at once. Option
 * dialogs run on the calling thread and return the chosen option.
 */
package com.valsato.rdc.gui;

import com.valsato.ebike.gui.testinterface.TestableJOptionPane;
import com.valsato.rdc.gui.frame.MainFrame;

import java.awt.Component;
import java.awt.EventQueue;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class DialogFactory
{
	/**
	 * Null until setParentFrame is called; MainFrame centres itself on this frame.
	 */
	private static JFrame parentFrame;
	private static DialogFactory instance;

	private DialogFactory()
	{
		super();
	}

	public static DialogFactory getInstance()
	{
		return instance == null ? (instance = new DialogFactory()) : instance;
	}

	@SuppressWarnings("MethodMayBeStatic")
	public void showMessageDialog(final Object msg,
			final String title,
			final int msgType)
	{
		EventQueue.invokeLater(() -> TestableJOptionPane.showMessageDialog(parentFrame,
				msg,
				title,
				msgType));
	}
	
	@SuppressWarnings("MethodMayBeStatic")
	public void showMessageDialog(final Component parent,
			final Object msg,
			final String title,
			final int msgType)
	{
		EventQueue.invokeLater(() -> TestableJOptionPane.showMessageDialog(parent,
				msg,
				title,
				msgType));
	}

	/**
	 * synchronized on the instance, so concurrent callers wait for each other's dialog to close.
	 */
	@SuppressWarnings("MethodMayBeStatic")
	public synchronized int showOptionDialog(final Object msg,
			final String title,
			final int optType,
			final int msgType,
			final Icon icon,
			final Object[] options,
			final Object initValue)
	{
		return TestableJOptionPane.showOptionDialog(parentFrame, msg, title, optType, msgType, icon, options, initValue);
	}

	@SuppressWarnings("MethodMayBeStatic")
	public JDialog showCloseDialog(final MainFrame frame)
	{
		// Returns only after the user closes the modal dialog, so the caller can read its answer
		// straight away.
		return new CloseDialog(frame);
	}

	public void setParentFrame(final JFrame frame)
	{
		parentFrame = frame;
	}

	public JFrame getParentFrame()
	{
		return parentFrame;
	}
}
