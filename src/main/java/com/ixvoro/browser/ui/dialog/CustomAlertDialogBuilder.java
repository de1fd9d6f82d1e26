package com.ixvoro.browser.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * AlertDialog builder with the app's light dialog style.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    public CustomAlertDialogBuilder(Context context) {
        super(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }
}
