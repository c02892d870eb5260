package com.valsato.rdc;

/**
 * Notified when the flash state changes.
 */
public interface FlashStateListener {

    /**
     * Only the new flag is passed, so a listener that needs the previous state must keep it
     * itself.
     */
    public void onFlashStateChanged(boolean flashState);
}
