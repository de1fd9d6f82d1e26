package com.ixvoro.browser.ui.activities;

/**
 * A screen whose toolbars HideToolbarsRunnable hides after a delay.
 */
public interface IToolbarsContainer {

    void hideToolbars();
}
