package com.ixvoro.browser.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixvoro.browser.R;

/**
 * Stand-in for the QR code scanner, as no camera is available: the user types or pastes the
 * decoded text, which goes back to the caller as the result's data Uri.
 */
public class QrcodeActivity extends Activity {

    public static void actionQrcodeActivityForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, QrcodeActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText text = new EditText(this);
        text.setSingleLine();
        Button ok = new Button(this);
        ok.setText(R.string.Commons_Ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String decoded = text.getText().toString().trim();
                if (!TextUtils.isEmpty(decoded)) {
                    setResult(RESULT_OK, new Intent().setData(Uri.parse(decoded)));
                }
                finish();
            }
        });
        layout.addView(text);
        layout.addView(ok);
        setContentView(layout);
    }
}
