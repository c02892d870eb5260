package com.valsato.rdc;

import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JDialog;

/**
 * Finds the modal dialogs the code under test shows and closes them from the test thread, so tests do not hang on them.
 */
public final class TestDialogs {

    private TestDialogs() {
    }

    /**
     * Waits for a showing dialog with the given title.
     *
     * @return the dialog, or null if none showed within the timeout
     */
    public static JDialog await(String title, long timeoutMillis) throws InterruptedException {
        final long end = System.currentTimeMillis() + timeoutMillis;
        do {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing() && title.equals(((JDialog) window).getTitle())) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /**
     * Disposes the dialog on the event thread, which ends its modal loop.
     */
    public static void close(final Window dialog) throws InterruptedException, InvocationTargetException {
        EventQueue.invokeAndWait(dialog::dispose);
    }
}
