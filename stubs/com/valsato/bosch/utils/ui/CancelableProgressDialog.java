/* Stand-in for the host utility library's non-modal progress dialog with a Cancel button. */
package com.valsato.bosch.utils.ui;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.WindowConstants;

/**
 * Non-modal dialog with an indeterminate progress bar. display and dispose return at once (the
 * work runs on the event thread, in call order), so the caller can keep working and poll
 * isCanceledByUser.
 */
public class CancelableProgressDialog {

    private final JFrame parent;
    private final String title;
    private final String message;
    private volatile boolean canceledByUser;
    private JDialog dialog;

    public CancelableProgressDialog(JFrame parent, String title, String message) {
        this.parent = parent;
        this.title = title;
        this.message = message;
    }

    public void display() {
        EventQueue.invokeLater(() -> {
            dialog = new JDialog(parent, title, false);
            dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            JProgressBar progress = new JProgressBar();
            progress.setIndeterminate(true);
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> {
                canceledByUser = true;
                dialog.dispose();
            });
            JPanel panel = new JPanel(new BorderLayout(10, 10));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            panel.add(new JLabel(message), BorderLayout.NORTH);
            panel.add(progress, BorderLayout.CENTER);
            panel.add(cancel, BorderLayout.SOUTH);
            dialog.getContentPane().add(panel);
            dialog.pack();
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        });
    }

    /**
     * @return true once the user pressed Cancel
     */
    public boolean isCanceledByUser() {
        return canceledByUser;
    }

    public void dispose() {
        EventQueue.invokeLater(() -> {
            if (dialog != null) {
                dialog.dispose();
            }
        });
    }
}
