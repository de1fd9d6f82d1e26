/*
 * showDownLoadDialog inflates the deletewebdialog layout, retitles it, and wires both buttons to
 * the two listener fields. setDownloadListener may fill those fields before or after the dialog is
 * shown. It must be called on the same instance, because the buttons read the fields of the object
 * that built the dialog.
 */
package com.ixvoro.browser.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.browser.R;

/**
 * The "download over a mobile network?" confirmation. The listeners are given after the dialog is
 * shown and are looked up when a button is clicked; they dismiss the dialog themselves.
 */
public class CustomAlertDialog {

    /**
     * Null until setDownloadListener is called; a null listener makes its button only dismiss the
     * dialog.
     */
    private View.OnClickListener mConfirmListener;
    private View.OnClickListener mCancelListener;

    public AlertDialog showDownLoadDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.deletewebdialog, null);
        builder.setView(view);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.sd_download_tip);
        ((TextView) view.findViewById(R.id.content)).setText(R.string.download_tip);
        final AlertDialog dialog = builder.create();
        view.findViewById(R.id.tv_ensure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, not at build time, so a later setDownloadListener still
                // takes effect.
                if (mConfirmListener != null) {
                    mConfirmListener.onClick(v);
                } else {
                    dialog.dismiss();
                }
            }
        });
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCancelListener != null) {
                    mCancelListener.onClick(v);
                } else {
                    dialog.dismiss();
                }
            }
        });
        // Sets the same view again, this time with zero spacing around it.
        dialog.setView(view, 0, 0, 0, 0);
        dialog.show();
        // Returned so a listener can dismiss it.
        return dialog;
    }

    public void setDownloadListener(View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        mConfirmListener = onConfirm;
        mCancelListener = onCancel;
    }
}
