/*
 * Builds a confirm dialog without XML. Builder collects the texts and listeners, and create() lays
 * out a bold title, a padded message and a row of equal-width buttons, negative first and positive
 * second. A button is added only when its text was set. A click calls its listener with the dialog
 * and the BUTTON_ constant, or dismisses the dialog when there is no listener.
 */
package com.ixvoro.browser.tool;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Confirm dialog with a title, a message and two buttons; the layout is built in code.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // Must be requested before setContentView, which is why it comes first.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Converts 16 dp to pixels: at density 2.0 the padding is 32 px, and the bottom
            // padding is half that, 16 px.
            int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(pad, pad, pad, pad / 2);
            TextView titleView = new TextView(context);
            titleView.setText(title);
            titleView.setTextSize(18);
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(titleView);
            TextView messageView = new TextView(context);
            messageView.setText(message);
            messageView.setPadding(0, pad, 0, pad);
            root.addView(messageView);
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // The call order sets the layout order: negative on the left, positive on the right.
            addButton(dialog, buttons, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            addButton(dialog, buttons, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            root.addView(buttons);
            dialog.setContentView(root);
            return dialog;
        }

        private void addButton(final CustomDialog dialog, LinearLayout parent, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            // Only a null text omits the button; an empty string still adds a blank one.
            if (text == null) {
                return;
            }
            Button button = new Button(context);
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a listener the dialog stays open unless the listener dismisses it.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            // Zero width with weight 1 splits the row equally, so two buttons each take half.
            parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
